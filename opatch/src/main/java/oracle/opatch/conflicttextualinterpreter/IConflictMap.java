package oracle.opatch.conflicttextualinterpreter;

/**
 * The relations of each patch of a build.
 */
public interface IConflictMap
{
    /**
     * @return the relations of the patch; empty when it has none
     */
    NPatchRelations getRelations(IPatch p);
}

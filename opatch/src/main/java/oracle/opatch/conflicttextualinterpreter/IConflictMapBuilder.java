package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;

/**
 * Builds the conflict map of a set of patches.
 */
public interface IConflictMapBuilder
{
    /**
     * Reads a conflict map from a file.
     */
    IConflictMap build(String mapFile);

    /**
     * Writes a conflict map to a file.
     */
    void generate(String mapFile, IConflictMap map);

    /**
     * Relations among the incoming patches.
     */
    IConflictMap build(Collection<IPatch> pis);

    /**
     * Relations of the incoming patches among themselves and against the installed patches.
     */
    IConflictMap build(Collection<IPatch> pis, Collection<IPatch> pohs);

    /**
     * Relations among the installed patches of a home; sub-patches are folded into their top
     * patch and removed from pohs.
     */
    IConflictMap buildOH(Collection<IPatch> pohs);
}

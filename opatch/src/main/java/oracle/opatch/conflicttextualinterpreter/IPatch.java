package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;
import java.util.Set;

import oracle.opatch.OneOffEntry;

/**
 * A patch as the conflict check sees it.
 */
public interface IPatch
{
    /**
     * @return the bugs the patch fixes; mutable
     */
    Set<String> getBugs();

    /**
     * @return the files relative to the home, a jar entry written "<jar>:<entry>"; mutable
     */
    Set<String> getFiles();

    /**
     * @return the ids of the patches this one overlays
     */
    Collection<String> getOverlaysID();

    String getPatchId();

    /**
     * @return patch id, unique id and top patch id, e.g. "11:0:1"
     */
    String getTripletId();

    boolean isComposite();

    /**
     * @return true for a patch installed in the home
     */
    boolean isInOh();

    /**
     * @return true for a composite patch that has no parent
     */
    boolean isTopLevelPSU();

    /**
     * @return the sub-patches of a top-level patch; mutable
     */
    Collection<IPatch> getSubPatches();

    /**
     * @return the installed patches this one overlays, its prerequisites; mutable
     */
    Collection<IPatch> getPrereqPatches();

    OneOffEntry getOneOffEntry();
}

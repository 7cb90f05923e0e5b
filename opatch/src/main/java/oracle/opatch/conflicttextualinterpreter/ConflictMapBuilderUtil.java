package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;
import java.util.Map;

import oracle.opatch.conflicttextualinterpreter.NPatchRelations.GenericRelation;

/**
 * Steps of a build that do not depend on shared bugs or files.
 */
public class ConflictMapBuilderUtil
{
    /**
     * Notes a generic relation, so no conflict, where an incoming patch overlays an installed one
     * or has its id.
     */
    public void selectBetterPatchAgainstOH(Collection<IPatch> pis, Collection<IPatch> pohs, ConflictMap map)
    {
        for (IPatch pi : pis)
        {
            for (IPatch poh : pohs)
            {
                if (pi.getOverlaysID().contains(poh.getPatchId()))
                {
                    map.addGenericRelation(pi, poh, GenericRelation.OVERLAY);
                    map.addGenericRelation(poh, pi, GenericRelation.PREREQUISITE);
                }
                else if (pi.getPatchId().equals(poh.getPatchId()))
                {
                    map.addGenericRelation(pi, poh, GenericRelation.SAME_PATCH);
                    map.addGenericRelation(poh, pi, GenericRelation.SAME_PATCH);
                }
            }
        }
    }

    /**
     * Fills pohMap (patch id -> patch) and adds each sub-patch to its top patch's sub-patches.
     */
    public void addSubPatchToPSU(Collection<IPatch> pohs, Map<String, IPatch> pohMap)
    {
        for (IPatch poh : pohs)
        {
            pohMap.put(poh.getPatchId(), poh);
        }
        for (IPatch poh : pohs)
        {
            IPatch top = pohMap.get(poh.getOneOffEntry().getParentID());
            if (top != null)
                top.getSubPatches().add(poh);
        }
    }

    /**
     * Notes in each installed patch the installed patches it overlays; a ConflictMap of them
     * turns these into generic relations.
     */
    public void buildOverlayAndPrereqRelation(Collection<IPatch> pohs, Map<String, IPatch> pohMap)
    {
        for (IPatch poh : pohs)
        {
            for (String id : poh.getOverlaysID())
            {
                IPatch prereq = pohMap.get(id);
                if (prereq != null)
                    poh.getPrereqPatches().add(prereq);
            }
        }
    }
}

package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.conflicttextualinterpreter.NPatchRelations.GenericRelation;

/**
 * The relations of the patches of one build. Overlay relations that buildOverlayAndPrereqRelation
 * noted in the patches are taken in when the map is made.
 */
public class ConflictMap implements IConflictMap
{
    private final Collection<IPatch> patches;
    private final Map<IPatch, NPatchRelations> relations = new HashMap<IPatch, NPatchRelations>();
    private boolean pohExist = false;

    public ConflictMap(Collection<IPatch> pis)
    {
        this(pis, new ArrayList<IPatch>());
    }

    public ConflictMap(Collection<IPatch> pis, Collection<IPatch> pohs)
    {
        patches = new ArrayList<IPatch>(pis);
        patches.addAll(pohs);
        for (IPatch p : patches)
        {
            for (IPatch prereq : p.getPrereqPatches())
            {
                addGenericRelation(p, prereq, GenericRelation.OVERLAY);
                addGenericRelation(prereq, p, GenericRelation.PREREQUISITE);
            }
        }
    }

    /**
     * @return the relations of p, made empty on first use
     */
    public NPatchRelations getRelations(IPatch p)
    {
        NPatchRelations rs = relations.get(p);
        if (rs == null)
        {
            rs = new NPatchRelations();
            relations.put(p, rs);
        }
        return rs;
    }

    /**
     * Notes that p conflicts with other on the given bugs (isBug) or files.
     */
    public void addConflictRelation(IPatch p, IPatch other, boolean isBug, List<String> names)
    {
        getRelations(p).addConflict(other, isBug, names);
    }

    /**
     * Notes that p is a superset of other.
     */
    public void addSupersetRelation(IPatch p, IPatch other, List<String> bugs)
    {
        getRelations(p).addSupersetOf(other, bugs);
    }

    /**
     * Notes that p is a subset of other.
     */
    public void addSubsetRelation(IPatch p, IPatch other, List<String> bugs)
    {
        getRelations(p).addSubsetOf(other, bugs);
    }

    public void addGenericRelation(IPatch p, IPatch other, GenericRelation relation)
    {
        getRelations(p).addGenericRelation(other, relation);
    }

    /**
     * Adds the relations of each sub-patch to its top-level patch in this map, found by the
     * sub-patch's parent id.
     */
    public void collectRelationsToTopLevelPSU()
    {
        for (IPatch p : new ArrayList<IPatch>(relations.keySet()))
        {
            String parentId = p.getOneOffEntry().getParentID();
            if (parentId.length() == 0)
                continue;

            for (IPatch top : patches)
            {
                if (top.isTopLevelPSU() && top.getPatchId().equals(parentId))
                    getRelations(top).addAll(relations.get(p), top);
            }
        }
    }

    public void setPohExist(boolean pohExist)
    {
        this.pohExist = pohExist;
    }
}

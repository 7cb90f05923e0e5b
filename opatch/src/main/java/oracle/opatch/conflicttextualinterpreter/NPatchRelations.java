package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The relations of one patch to other patches. Each map goes from the other patch to the bugs or
 * files the two share.
 */
public class NPatchRelations
{
    /**
     * A relation that excludes a conflict, from this patch to the other.
     */
    public enum GenericRelation
    {
        /** this patch overlays the other */
        OVERLAY,
        /** the other patch overlays this one */
        PREREQUISITE,
        /** both have the same patch id */
        SAME_PATCH
    }

    private final Map<IPatch, List<String>> bugConflicts = new LinkedHashMap<IPatch, List<String>>();
    private final Map<IPatch, List<String>> fileConflicts = new LinkedHashMap<IPatch, List<String>>();
    private final Map<IPatch, List<String>> supersetOf = new LinkedHashMap<IPatch, List<String>>();
    private final Map<IPatch, List<String>> subsetOf = new LinkedHashMap<IPatch, List<String>>();
    private final Map<IPatch, GenericRelation> genericRelations = new LinkedHashMap<IPatch, GenericRelation>();

    public boolean isGenericRelation(IPatch p)
    {
        return genericRelations.containsKey(p);
    }

    public boolean isConflictOf(IPatch p)
    {
        return bugConflicts.containsKey(p) || fileConflicts.containsKey(p);
    }

    /**
     * @return the patches this one conflicts with by bugs, with the shared bugs
     */
    public Map<IPatch, List<String>> getBugConflicts()
    {
        return bugConflicts;
    }

    /**
     * @return the patches this one conflicts with by files, with the shared files
     */
    public Map<IPatch, List<String>> getFileConflicts()
    {
        return fileConflicts;
    }

    /**
     * @return the patches this one is a superset of, with the shared bugs
     */
    public Map<IPatch, List<String>> getSupersetOf()
    {
        return supersetOf;
    }

    /**
     * @return the patches this one is a subset of, with the shared bugs
     */
    public Map<IPatch, List<String>> getSubsetOf()
    {
        return subsetOf;
    }

    public Map<IPatch, GenericRelation> getGenericRelations()
    {
        return genericRelations;
    }

    void addConflict(IPatch p, boolean isBug, List<String> names)
    {
        add(isBug ? bugConflicts : fileConflicts, p, names);
    }

    void addSupersetOf(IPatch p, List<String> bugs)
    {
        add(supersetOf, p, bugs);
    }

    void addSubsetOf(IPatch p, List<String> bugs)
    {
        add(subsetOf, p, bugs);
    }

    void addGenericRelation(IPatch p, GenericRelation relation)
    {
        genericRelations.putIfAbsent(p, relation);
    }

    /**
     * Adds the relations of other, leaving out those to self.
     */
    void addAll(NPatchRelations other, IPatch self)
    {
        addAll(bugConflicts, other.bugConflicts, self);
        addAll(fileConflicts, other.fileConflicts, self);
        addAll(supersetOf, other.supersetOf, self);
        addAll(subsetOf, other.subsetOf, self);
        for (Map.Entry<IPatch, GenericRelation> e : other.genericRelations.entrySet())
        {
            if (e.getKey() != self)
                addGenericRelation(e.getKey(), e.getValue());
        }
    }

    private static void addAll(Map<IPatch, List<String>> to, Map<IPatch, List<String>> from, IPatch self)
    {
        for (Map.Entry<IPatch, List<String>> e : from.entrySet())
        {
            if (e.getKey() != self)
                add(to, e.getKey(), e.getValue());
        }
    }

    private static void add(Map<IPatch, List<String>> map, IPatch p, List<String> names)
    {
        List<String> list = map.get(p);
        if (list == null)
        {
            list = new ArrayList<String>();
            map.put(p, list);
        }
        for (String name : names)
        {
            if (!list.contains(name))
                list.add(name);
        }
    }
}

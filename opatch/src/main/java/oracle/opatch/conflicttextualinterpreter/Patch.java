/*
 * Adapts a OneOffEntry to IPatch for the conflict check. Bugs and files are taken into sets when
 * the object is made, while ids, the parent and the composite flag are read from the entry on each
 * call. The sub-patch and prerequisite lists start empty and are filled by ConflictMapBuilderUtil.
 * With no equals override, ConflictMap keys each instance apart, even two made from one entry.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OneOffEntry;

/**
 * A patch read from its OneOffEntry. Equality is identity.
 */
public class Patch implements IPatch
{
    private final OneOffEntry entry;
    private final boolean inOh;
    private final Set<String> bugs;
    private final Set<String> files;
    private final List<String> overlays;
    private final Collection<IPatch> subPatches = new ArrayList<IPatch>();
    private final Collection<IPatch> prereqPatches = new ArrayList<IPatch>();

    public Patch(OneOffEntry entry, boolean inOh)
    {
        this.entry = entry;
        this.inOh = inOh;
        // LinkedHashSets keep the entry's order and merge duplicate names into one, and callers
        // may change them without changing the entry.
        bugs = new LinkedHashSet<String>(entry.getBugs());
        files = new LinkedHashSet<String>(entry.getFiles());
        overlays = entry.getOverlays();
    }

    public Set<String> getBugs()
    {
        return bugs;
    }

    public Set<String> getFiles()
    {
        return files;
    }

    public Collection<String> getOverlaysID()
    {
        return overlays;
    }

    public String getPatchId()
    {
        return entry.getPatchID();
    }

    public String getTripletId()
    {
        // A sub-patch names its parent as top, and a patch with an empty parent id names itself:
        // patch 11, unique id 0 and no parent gives "11:0:11"; with parent 5 it gives "11:0:5".
        String top = entry.getParentID().length() == 0 ? getPatchId() : entry.getParentID();
        return getPatchId() + ":" + entry.getUniqueID() + ":" + top;
    }

    public boolean isComposite()
    {
        return entry.isComposite();
    }

    public boolean isInOh()
    {
        return inOh;
    }

    public boolean isTopLevelPSU()
    {
        // getParentID must not return null here, since its length is read.
        return isComposite() && entry.getParentID().length() == 0;
    }

    public Collection<IPatch> getSubPatches()
    {
        return subPatches;
    }

    public Collection<IPatch> getPrereqPatches()
    {
        return prereqPatches;
    }

    public OneOffEntry getOneOffEntry()
    {
        return entry;
    }

    public String toString()
    {
        return getPatchId();
    }
}

package oracle.opatch;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A patch as an Oracle home sees it.
 */
public class OneOffEntry {

    private final PatchObject patch;

    public OneOffEntry(PatchObject patch) {
        this.patch = patch;
    }

    public String getPatchID() {
        return patch.getPatchID();
    }

    public String getUniqueID() {
        return patch.getCookedPatchID().substring(getPatchID().length() + 1);
    }

    public List<String> getBugs() {
        return patch.getList("bugs");
    }

    public List<String> getOverlays() {
        return patch.getList("overlays");
    }

    public boolean isComposite() {
        return patch.getIsComposite();
    }

    /**
     * @return the top patch ID of a composite's sub-patch, or "" for a top-level patch
     */
    public String getParentID() {
        List<String> parent = patch.getList("parent");
        return parent.isEmpty() ? "" : parent.get(0);
    }

    /**
     * @return the files relative to the Oracle home; a jar entry is written "<jar>:<entry>"
     */
    public List<String> getFiles() {
        List<String> files = patch.getList("copy");
        files.addAll(patch.getList("jar"));
        return files;
    }

    /**
     * @return a row {kind, absolute path in oh} for each copied file and each jar
     */
    public String[][] getFilesTouched(String oh) {
        List<String[]> rows = new ArrayList<String[]>();
        ListIterator<CopyAction> copies = patch.getAllIncludedCopyActions();
        while (copies.hasNext()) {
            rows.add(new String[] {"copy", copies.next().getParentFilePath(oh)});
        }
        ListIterator<JarAction> jars = patch.getAllIncludedJarActions();
        while (jars.hasNext()) {
            rows.add(new String[] {"jar", jars.next().filesTouched(oh)[0]});
        }
        return rows.toArray(new String[rows.size()][]);
    }
}

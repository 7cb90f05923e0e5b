package oracle.opatch.twophase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.opatch.PatchObject;
import oracle.opatch.ScriptAction;
import oracle.opatch.cas.OPatchPatchKey;

/**
 * Saves one kind of action of the patches of phase one, to be run after the commit. The file is
 * "<prefix>.<kind>.<postfix>", a line a key and patch: "key TAB patch ID TAB action".
 */
public abstract class PatchActions {

    private final String kind;

    protected PatchActions(String kind) {
        this.kind = kind;
    }

    /**
     * @return the action of the patch, "" when it has none
     */
    protected abstract String getAction(PatchObject patch);

    public void save(String prefix, String postfix, Map<OPatchPatchKey, PatchObject[]> patchMap) throws IOException {
        Path file = Paths.get(prefix + "." + kind + "." + postfix);
        Files.createDirectories(file.getParent());
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file))) {
            for (Map.Entry<OPatchPatchKey, PatchObject[]> entry : patchMap.entrySet()) {
                for (PatchObject patch : entry.getValue()) {
                    out.println(entry.getKey() + "\t" + patch.getPatchID() + "\t" + getAction(patch));
                }
            }
        }
    }

    /**
     * @return the script or readme path, "" when there is no such file
     */
    protected static String getPath(ScriptAction action) {
        return new File(action.getPath()).isFile() ? action.getPath() : "";
    }
}

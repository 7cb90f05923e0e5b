package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class RollbackSession {

    /**
     * @return the files the patch left byte-identical (.patch_storage/<cooked ID>/unchanged_files.txt),
     *         each mapped to TRUE; empty when there is no such list
     */
    public static Map<String, Boolean> getSrcFileInUnchangedFileList(String oh, String cookedPatchID) {
        Map<String, Boolean> unchanged = new HashMap<String, Boolean>();
        File list = getUnchangedFileList(oh, cookedPatchID);
        if (list.exists()) {
            try {
                for (String file : Files.readAllLines(list.toPath())) {
                    unchanged.put(file, Boolean.TRUE);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return unchanged;
    }

    /**
     * @return .patch_storage/<cooked ID>/unchanged_files.txt in oh: one relative file a line
     */
    public static File getUnchangedFileList(String oh, String cookedPatchID) {
        return new File(oh + File.separator + OPatchEnv.getPatchStorageName() + File.separator + cookedPatchID,
                "unchanged_files.txt");
    }
}

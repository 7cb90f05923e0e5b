package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SystemCall {

    /**
     * Copies src to dst, making dst's parent directories. An existing dst is replaced, never written
     * through, so a hard link to another file leaves that file alone.
     */
    public static void copyFile(File src, File dst) throws IOException {
        dst.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the directory src into dst; existing files are replaced only when overwrite is true.
     */
    public static void copyRecurse(File src, File dst, boolean overwrite) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (String name : src.list()) {
                copyRecurse(new File(src, name), new File(dst, name), overwrite);
            }
        } else if (overwrite || !dst.exists()) {
            copyFile(src, dst);
        }
    }

    /**
     * Deletes what is in f, and f itself when itself is true.
     */
    public static void deleteRecurse(File f, boolean itself) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecurse(child, true);
            }
        }
        if (itself) {
            f.delete();
        }
    }
}

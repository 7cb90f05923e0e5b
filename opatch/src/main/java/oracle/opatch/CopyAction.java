package oracle.opatch;

import java.io.File;

/**
 * Copies a file of the patch (files/<filename> in the patch folder) to the same relative path in
 * the Oracle home.
 */
public class CopyAction {

    private final String filename;

    public CopyAction(String filename) {
        this.filename = filename;
    }

    /**
     * @return the file, relative to the Oracle home
     */
    public String getFilename() {
        return filename;
    }

    public String getParentFilePath(String oh) {
        return oh + File.separator + filename;
    }
}

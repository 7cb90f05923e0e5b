package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A composite patch is a folder whose sub-folders are its sub-patches.
 */
public class CompositePatchObject {

    /**
     * @return the sub-patches in the sub-folders of topLoc, by name
     */
    public static PatchObject[] getCompositeSubPatches(String topLoc) {
        File[] dirs = new File(topLoc).listFiles(File::isDirectory);
        Arrays.sort(dirs);
        PatchObject[] subPatches = new PatchObject[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            try {
                subPatches[i] = new PatchObject(dirs[i].getPath());
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        return subPatches;
    }
}

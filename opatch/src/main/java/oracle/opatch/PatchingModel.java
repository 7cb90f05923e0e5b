package oracle.opatch;

import java.io.File;

public class PatchingModel {

    /**
     * @return 2 when the Oracle home has a content store (.cas), else 1
     */
    public static int returnModelCode(String oh) {
        return new File(oh, ".cas").isDirectory() ? 2 : 1;
    }
}

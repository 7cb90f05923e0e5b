package oracle.opatch.opatchutil;

import oracle.opatch.OneOffEntry;

public class OPatchUtilHelper {

    private static OneOffEntry[] autoRollbackOneOffs = new OneOffEntry[0];

    /**
     * @param oneOffs the installed one-offs that apply rolls back before it applies its patches
     */
    public static void setAutoRollbackOneOffs(OneOffEntry[] oneOffs) {
        autoRollbackOneOffs = oneOffs;
    }

    public static OneOffEntry[] getAutoRollbackOneOffs() {
        return autoRollbackOneOffs;
    }
}

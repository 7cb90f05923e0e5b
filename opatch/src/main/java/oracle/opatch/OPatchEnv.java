package oracle.opatch;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings and paths of an OPatch session. Settings are system properties named
 * "OPatch.<NAME>"; the Oracle home falls back to the ORACLE_HOME environment variable.
 */
public class OPatchEnv {

    private static final Map<String, String> applicationWorkingDirectory = new HashMap<String, String>();

    public static String getOracleHome() {
        return System.getProperty("OPatch.ORACLE_HOME", System.getenv("ORACLE_HOME"));
    }

    public static boolean isOPatchSDKMode() {
        return Boolean.getBoolean("OPatch.SDK_MODE");
    }

    public static boolean isSparseCopy() {
        return Boolean.getBoolean("OPatch.SPARSE_COPY");
    }

    public static boolean isScriptsEnabledforCAS() {
        return Boolean.getBoolean("OPatch.SCRIPTS_FOR_CAS");
    }

    public static String getBranchKey() {
        return System.getProperty("OPatch.BRANCH_KEY", "main");
    }

    /**
     * @return application name -> its working version directory relative to the Oracle home,
     *         e.g. "app" -> "app/v2"; filled by the caller
     */
    public static Map<String, String> getApplicationWorkingDirectory() {
        return applicationWorkingDirectory;
    }

    public static String getPrereqResultFileLoc(String oh) {
        return oh + File.separator + "cfgtoollogs" + File.separator + "opatch" + File.separator + "prereq";
    }

    public static String getPatchStorageName() {
        return ".patch_storage";
    }

    /**
     * @return the directory that holds the backups of the files the patch replaced
     */
    public static String getRollbackDirectoryPath(String oh, String cookedPatchID) {
        return oh + File.separator + getPatchStorageName() + File.separator + cookedPatchID + File.separator + "files";
    }

    /**
     * @return the directory that holds a copy of the applied patch
     */
    public static String getPatchBackupDirectoryPath(String oh, String cookedPatchID) {
        return oh + File.separator + getPatchStorageName() + File.separator + cookedPatchID + File.separator
                + "original_patch";
    }

    /**
     * @return the directory of the installed patch's record
     */
    public static String getPatchFilemapInfoLoc(String oh, String patchID) {
        return oh + File.separator + "inventory" + File.separator + "oneoffs" + File.separator + patchID;
    }

    /**
     * @return the newest file in dir/appName whose name starts with start, or null
     */
    public static File getLatestFileWtihStartString(String dir, String appName, String start) {
        File latest = null;
        File[] files = new File(dir, appName).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(start) && (latest == null || f.lastModified() > latest.lastModified())) {
                    latest = f;
                }
            }
        }
        return latest;
    }
}

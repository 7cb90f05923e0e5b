/*
 * Rolls back installed patches by reading each one's record in the home. It restores the backups
 * NApply made, deletes the files the patch created and leaves those it listed as unchanged. It
 * then removes the record and the stored patch copy. Patches are handled in the given order, and
 * the first failure stops the loop.
 */
package oracle.opatch.opatchutil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oracle.opatch.CopyAction;
import oracle.opatch.JarAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.RollbackSession;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Rolls back installed patches from a home.
 */
public class NRollback {

    /**
     * Puts back the backed-up files of each patch, deletes the files it created, then its record and
     * its patch storage.
     *
     * @throws RuntimeException when a patch is not installed in home, or a file cannot be restored
     */
    public static void legacy_process(String home, String[] patchIDs) {
        for (String patchID : patchIDs) {
            OLogger.justlog(OLogger.INFO, "Rolling back patch " + patchID + " from " + home);
            // The record directory written by apply is the only proof of installation used here.
            File record = new File(OPatchEnv.getPatchFilemapInfoLoc(home, patchID));
            if (!record.isDirectory()) {
                throw new RuntimeException("Patch " + patchID + " is not installed in " + home);
            }
            try {
                PatchObject patch = new PatchObject(record.getPath());
                String cookedPatchID = patch.getCookedPatchID();
                Map<String, Boolean> unchanged = RollbackSession.getSrcFileInUnchangedFileList(home, cookedPatchID);

                // Jars are handled as whole files, matching NApply, which backed up the whole jar
                // before changing entries.
                List<String> files = new ArrayList<String>();
                ListIterator<CopyAction> copies = patch.getAllIncludedCopyActions();
                while (copies.hasNext()) {
                    files.add(copies.next().getFilename());
                }
                ListIterator<JarAction> jars = patch.getAllIncludedJarActions();
                while (jars.hasNext()) {
                    files.add(jars.next().getJar());
                }
                for (String file : files) {
                    File backup = new File(OPatchEnv.getRollbackDirectoryPath(home, cookedPatchID), file);
                    // A backup means the file existed before the patch. With no backup and no
                    // unchanged mark, the patch created the file, so it is deleted. Unchanged
                    // files are left as they are.
                    if (backup.exists()) {
                        SystemCall.copyFile(backup, new File(home, file));
                    } else if (!unchanged.containsKey(file)) {
                        new File(home, file).delete();
                    }
                }
                // The record goes only after every file is handled, so a failure above leaves the
                // patch still marked as installed.
                SystemCall.deleteRecurse(record, true);
                SystemCall.deleteRecurse(
                        new File(home + File.separator + OPatchEnv.getPatchStorageName(), cookedPatchID), true);
            } catch (IOException e) {
                // The message alone is kept; patches earlier in the array stay rolled back and
                // later ones are not tried.
                throw new RuntimeException("OPatch failed to roll back patch " + patchID + ": " + e.getMessage());
            }
        }
    }
}

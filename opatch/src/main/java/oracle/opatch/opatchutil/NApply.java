/*
 * Applies patches to a home by copying files and replacing jar entries. Before any file is
 * changed, it first rolls back the one-offs set in OPatchUtilHelper through NRollback. For each
 * patch it backs up the files it replaces and lists the files it found already identical. It then
 * stores the patch and writes the record that NRollback later reads to undo it.
 */
package oracle.opatch.opatchutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import oracle.opatch.CopyAction;
import oracle.opatch.JarAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.RollbackSession;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Applies patches to a home. Make actions and custom scripts are not run here: two-phase patching
 * saves them to run after the commit.
 */
public class NApply {

    /**
     * Rolls back the auto-rollback one-offs, then applies the copy and jar actions of each patch to
     * home, backing up the files they replace, and records each patch as installed.
     */
    public static void legacy_process_binary(String home, PatchObject[] patches) throws IOException {
        // The auto-rollback one-offs are removed before any patch file is written, so their
        // backups are restored first and cannot overwrite the new files.
        OneOffEntry[] autoRollback = OPatchUtilHelper.getAutoRollbackOneOffs();
        if (autoRollback.length > 0) {
            String[] ids = new String[autoRollback.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = autoRollback[i].getPatchID();
            }
            NRollback.legacy_process(home, ids);
        }

        for (PatchObject patch : patches) {
            OLogger.justlog(OLogger.INFO, "Applying patch " + patch.getPatchID() + " to " + home);
            String cookedPatchID = patch.getCookedPatchID();
            String backupDir = OPatchEnv.getRollbackDirectoryPath(home, cookedPatchID);
            String patchFiles = patch.getPatchLocation() + File.separator + "files" + File.separator;
            List<String> unchanged = new ArrayList<String>();

            ListIterator<CopyAction> copies = patch.getAllIncludedCopyActions();
            while (copies.hasNext()) {
                String file = copies.next().getFilename();
                File src = new File(patchFiles + file);
                File dst = new File(home, file);
                // A file with no existing copy gets no backup, so NRollback deletes it instead of
                // restoring it.
                if (dst.exists()) {
                    // Files.mismatch returns -1 when both contents are equal; such a file is not
                    // copied and is listed as unchanged, so rollback neither restores nor deletes
                    // it.
                    if (Files.mismatch(src.toPath(), dst.toPath()) == -1) {
                        unchanged.add(file);
                        continue;
                    }
                    SystemCall.copyFile(dst, new File(backupDir, file));
                }
                SystemCall.copyFile(src, dst);
            }

            ListIterator<JarAction> jars = patch.getAllIncludedJarActions();
            while (jars.hasNext()) {
                JarAction jarAction = jars.next();
                File jar = new File(home, jarAction.getJar());
                File backup = new File(backupDir, jarAction.getJar());
                // Only the first action on a jar backs it up, so a second entry in the same jar
                // cannot replace the pre-patch backup with the partly patched jar.
                if (jar.exists() && !backup.exists()) {
                    SystemCall.copyFile(jar, backup);
                }
                // The new entry is read from files/<jar>/<entry> under the patch, e.g.
                // files/lib/a.jar/x/Y.class.
                updateJar(jar, jarAction.getEntry(), new File(patchFiles + jarAction.getJar(), jarAction.getEntry()));
            }

            File unchangedList = RollbackSession.getUnchangedFileList(home, cookedPatchID);
            // Files.write fails when the parent directory is missing, so it is made first; the
            // list is written even when empty.
            unchangedList.getParentFile().mkdirs();
            Files.write(unchangedList.toPath(), unchanged);
            SystemCall.copyRecurse(new File(patch.getPatchLocation()),
                    new File(OPatchEnv.getPatchBackupDirectoryPath(home, cookedPatchID)), true);
            // patch.properties in this record directory is what NRollback checks to decide that
            // the patch is installed.
            SystemCall.copyFile(new File(patch.getPatchLocation(), "patch.properties"),
                    new File(OPatchEnv.getPatchFilemapInfoLoc(home, patch.getPatchID()), "patch.properties"));
        }
    }

    /**
     * Writes jar anew with entry taken from newEntry; the other entries are kept.
     */
    private static void updateJar(File jar, String entry, File newEntry) throws IOException {
        // Writing to a side file keeps the old jar whole until the new one is complete.
        File tmp = new File(jar.getPath() + ".tmp");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(tmp))) {
            // With no existing jar, the result holds only the new entry.
            if (jar.exists()) {
                try (JarFile in = new JarFile(jar)) {
                    Enumeration<JarEntry> entries = in.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry e = entries.nextElement();
                        // The replaced entry is skipped so the stream never gets two entries of
                        // the same name.
                        if (!e.getName().equals(entry)) {
                            // A fresh JarEntry carries only the name, so sizes recorded for the
                            // old compressed data do not clash with the rewritten data.
                            out.putNextEntry(new JarEntry(e.getName()));
                            try (InputStream data = in.getInputStream(e)) {
                                data.transferTo(out);
                            }
                        }
                    }
                }
            }
            out.putNextEntry(new JarEntry(entry));
            Files.copy(newEntry.toPath(), out);
        }
        // The move runs after the stream is closed, so the jar is replaced only by a fully written
        // file.
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}

/*
 * Phase-one operator for rolling back patches. modify runs NRollback.legacy_process on the patch
 * IDs, points each patch's readme and script actions at files in its backup area, and returns a
 * map of Oracle home relative paths to remove. The post readme and post script are copied to new
 * files named from the key prefix, patch ID and postfix, so the post actions use those copies. A
 * file copied by a patch goes on the remove list only when it has no rollback copy and is not in
 * the patch's unchanged file list; an unreadable rollback copy aborts with a RuntimeException.
 */
package oracle.opatch.twophase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oracle.opatch.CopyAction;
import oracle.opatch.InitReadMeAction;
import oracle.opatch.InitScriptAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.PostReadMeAction;
import oracle.opatch.PostScriptAction;
import oracle.opatch.PreReadMeAction;
import oracle.opatch.PreScriptAction;
import oracle.opatch.RollbackSession;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.NRollback;

public class NRollbackOperator extends PhaseOneOperator{

    public Map<Path, String> modify(String soh, PatchObject[] rollbackPatch){

        // Only the IDs are passed to the legacy rollback, in array order.
        String[] patchesToRollback = new String[rollbackPatch.length];
        for(int i = 0; i < rollbackPatch.length; i++){
          patchesToRollback[i] = rollbackPatch[i].getPatchID();
        }
        NRollback.legacy_process(soh, patchesToRollback);

        // Runs after the legacy rollback and uses OPatchEnv's Oracle home, not soh; the removal
        // list below does the same.
        setPatchActions(OPatchEnv.getOracleHome(), rollbackPatch);

        //remove files
        Map<Path, String> remove = getRemovedFiles(OPatchEnv.getOracleHome(), rollbackPatch);
        return remove;
    }

    /**
     * String prefix
     * key file location under the prereq result directory
     */
    public String getPrefix(){
        return OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) + File.separator + "nrollback.key";
    }

    /**
     * String keyPostfix
     */
    public String getKeyPostfix(){
        return "nrollback";
    }

    public PatchObject[] buildInputPatchList(PatchObject patch, PatchObject[] patchList){
        // For an active composite sub-patch, every composite patch in patchList becomes the input,
        // e.g. {A composite, B, C composite} gives {A, C}, whether or not patch is among them. An
        // inactive composite gives an empty array, and a plain patch stands alone.
        if (patch.getIsComposite()){
            if (patch.isActiveCompositeSubPatch()){
                List<PatchObject> piPatches = new ArrayList<>();
                for (PatchObject p : patchList){
                    if (p.getIsComposite()){
                        piPatches.add(p);
                    }
                }
                return piPatches.toArray(new PatchObject[piPatches.size()]);
            } else {
                return new PatchObject[0];
            }
        } else {
            return new PatchObject[]{patch};
        }
    }

    public List<PatchObject> getScriptsSavePatchList(PatchObject p, PatchObject[] piList){
       // Unlike the apply operator, this returns the whole input list and ignores p.
       return new ArrayList<>(Arrays.asList(piList));
    }

    /**
     * @param oracleHomePath oracle home
     * @param patches        rollback patches
     */
    private void setPatchActions(String oracleHomePath, PatchObject[] patches) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::setPatchActions (String oracleHomePath, PatchObject[] patches)");

        for (PatchObject po : patches){
            String cookedPatchID = po.getCookedPatchID();
            // Every action file for this patch is looked up under its backup directory, keyed by
            // the cooked patch ID.
            String prevAppliedPatchLocation = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, cookedPatchID);

            String preReadMeLoc = PatchObject.getPreReadMeFilePath(prevAppliedPatchLocation);
            String postReadMeLoc = PatchObject.getPostReadMeFilePath(prevAppliedPatchLocation);
            String initReadMeLoc = PatchObject.getInitReadMeFilePath(prevAppliedPatchLocation);
            String initScriptLoc = PatchObject.getInitScriptFilePath(prevAppliedPatchLocation);
            String preScriptLoc = PatchObject.getPreScriptFilePath(prevAppliedPatchLocation);
            String postScriptLoc = PatchObject.getPostScriptFilePath(prevAppliedPatchLocation);

            // Init and pre actions point straight at the backup files.
            po.setInitReadMeAction(new InitReadMeAction(initReadMeLoc));
            po.setInitScriptAction(new InitScriptAction(initScriptLoc));
            po.setPreReadMeAction(new PreReadMeAction(preReadMeLoc));
            po.setPreScriptAction(new PreScriptAction(preScriptLoc));

            // Post content is copied to a new file; if the read or the write fails, the action
            // gets an empty path instead.
            String postReadMeContent = readScriptContent(postReadMeLoc);
            String newPostReadMeLoc = writeScriptContent(postReadMeContent, po, ".newpost.readme.");

            String postScriptContent = readScriptContent(postScriptLoc);
            String newPostScriptLoc = writeScriptContent(postScriptContent, po, ".newpost.");

            po.setPostReadMeAction(new PostReadMeAction(newPostReadMeLoc));
            po.setPostScriptAction(new PostScriptAction(newPostScriptLoc));
        }

        OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::setPatchActions (String oracleHomePath, PatchObject[] patches)");
    }

    /**
     * @param scriptLoc The script location
     */
    private String readScriptContent(String scriptLoc){
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::readScriptContent (String scriptLoc)");
        StringBuffer sb = new StringBuffer();
        File scriptFile = new File(scriptLoc);
        BufferedReader br = null;
        try {

            // Reads with the platform default charset, and each line gets a \n, so CRLF files come
            // back with LF endings.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(scriptFile)));
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable file is logged and gives null, which writeScriptContent
            // treats as nothing to write.
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find scripts content under {0}:", scriptLoc));
            return null;
        } catch (Exception e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to read scripts content from {0}:", scriptLoc));
            return null;
        } finally {
            // The reader is closed on every path, including the early null returns.
            if (br != null){
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::readScriptContent (String scriptLoc)");
        return sb.toString();
    }

    /**
     * @param content       script content
     * @param po            patch object
     * @param postfix       postfix
     */
    private String writeScriptContent(String content, PatchObject po, String postfix) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::writeScriptContent (String content, PatchObject po, String postfix)");
        String newLoc = "";
        // Null content, as from a failed read, gives an empty location and leaves the disk
        // untouched.
        if(content == null) return "";

        try {
            newLoc = getNewScriptLoc(po, postfix);
            OLogger.justlog(OLogger.INFO, MessageFormat.format("OPatch is re-writing scripts to {0}:", newLoc));
            File file = new File(newLoc);
            // An existing file is overwritten, because FileWriter truncates it.
            if(!file.exists())
                file.createNewFile();

            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(content);
            }
        } catch (IOException e) {
            // Write failures are logged and also give an empty location.
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to write scripts content under {0}:", newLoc));
            return "";
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::writeScriptContent (String content, PatchObject po, String postfix)");

        return newLoc;
    }

    /**
     * @param po        patch object
     * @param script    script name
     */
    public String getNewScriptLoc(PatchObject po, String script) {

        // E.g. prefix ".../nrollback.key", patch 123 and script ".newpost." give
        // ".../nrollback.key.123.newpost." followed by getPostfix().
        StringBuffer buff = new StringBuffer (getPrefix());
        buff.append(".");
        buff.append(po.getPatchID());
        buff.append(script);
        buff.append(getPostfix());
        return buff.toString();
    }

    /**
     * @param oh        oracle home
     * @param patches   rollback patches
     */
    private Map<Path, String> getRemovedFiles(String oh, PatchObject[] patches) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::getRemovedFiles(String oh, PatchObject[] patches)");

        // Null or empty input gives an empty map before any path is computed.
        if(patches == null || patches.length == 0 ){
            return new HashMap<Path, String>();
        }

        Map<Path, String> remove = new HashMap<>();

        Map<String, Boolean> sameFileMap = new HashMap<>();

        for (PatchObject po : patches){
            String loc = OPatchEnv.getPatchFilemapInfoLoc(oh, po.getPatchID());
            // Stored relative to oh: the substring skips oh plus one separator, so the location
            // must start with oh and a separator, e.g. /u01/oh/x/y becomes x/y. The key and the
            // value hold the same path.
            loc = loc.substring(oh.length()+1, loc.length());
            Path pLoc = Paths.get(loc);
            remove.put(pLoc, loc);
            OLogger.justlog(OLogger.INFO, MessageFormat.format("Removing installed oneoff entry: adding \"{0}\" to remove list. \n", loc));

            String cookedPatchID = po.getCookedPatchID();
            // Unlike the other entries, this path is not cut against oh.
            String ps = OPatchEnv.getPatchStorageName() + File.separator + cookedPatchID;
            Path pPs = Paths.get(ps);
            remove.put(pPs, ps);
            OLogger.justlog(OLogger.INFO, MessageFormat.format("Removing backup area, adding \"{0}\" to remove list. \n", ps));

            ListIterator<CopyAction> cIter = po.getAllIncludedCopyActions();
            // Recomputed for each patch, and only its keys are checked: the file names listed as
            // unchanged for this cooked ID.
            sameFileMap = RollbackSession.getSrcFileInUnchangedFileList(oh, cookedPatchID);
            while (cIter.hasNext()){
                CopyAction copyAction = cIter.next();
                String filename = copyAction.getFilename();

                Boolean isInUnchangedFile = false;

                String src = getRollbackFile(oh, filename, cookedPatchID);
                String dst = copyAction.getParentFilePath(oh);

                File srcFile = new File(src);

                // Looked up by the copy action's file name, the same name that builds the rollback
                // file path.
                if(sameFileMap.containsKey(filename)){
                    isInUnchangedFile = true;
                }

                // case 1: the rollback file exists, do not remove it
                if (srcFile.exists() && srcFile.canRead()){
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("The copy file \"{0}\" exists in .patch_storage, do not remove. \n", src));
                    continue;
                }

		// case 1.1: the rollback file exists, but not readable
                else if (srcFile.exists() && !srcFile.canRead()){
                    String notReadableMsg = MessageFormat.format("The copy file \"{0}\" exists in .patch_storage, but it's not readable. \n", src);
                    OLogger.justlog(OLogger.INFO, notReadableMsg);
                    /**
                     * Threw Exception if the source rollback file is not readable
                     */
                    throw new RuntimeException(notReadableMsg);
                }

                // case 2: the rollback file doesn't exist but it's specified in the unchanged file list, do not remove it
                else if (!srcFile.exists() && isInUnchangedFile){
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("The copy file \"{0}\" doesn't exist in .patch_storage, but it exists in unchanged_files.txt, do not remove. \n", src));
                    continue;
                }

                // case 3: the rollback file doesn't exist and it's not specified in the unchanged file list, need to removed it
                else {
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("The copy file \"{0}\" doesn't exist in .patch_storage, to be removed. \n", src));
                    // dst is made relative to oh the same way, e.g. /u01/oh/lib/libx.so becomes
                    // lib/libx.so; a path already added by another patch is put again and appears
                    // once.
                    dst = dst.substring(oh.length()+1, dst.length());
                    Path pd = Paths.get(dst);
                    remove.put(pd, dst);
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("Removing newly created file, adding \"{0}\" to remove list. \n", dst));
                }
            }
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::getRemovedFiles(String oh, PatchObject[] patches)");
        return remove;
    }

    private String getRollbackFile(String oh, String copyFile, String cookedPatchID){

        // The rollback copy is the rollback directory for the cooked ID, then a separator, then
        // the file name.
        StringBuffer buff = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oh, cookedPatchID));
        buff.append(File.separator);
        buff.append(copyFile);
        return buff.toString();
      }
}

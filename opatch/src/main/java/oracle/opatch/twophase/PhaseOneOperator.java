package oracle.opatch.twophase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.opatch.ICustomizedActionResults;
import oracle.opatch.ICustomizedActions;
import oracle.opatch.JarAction;
import oracle.opatch.MakeAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.SparseCopyContext;
import oracle.opatch.SystemCall;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.opatchlogger.OLogger;

/**
 * This class does the phase one operations. Runs the modify phase of each patch
 * in the patch list.
 */
public abstract class PhaseOneOperator {

    /**
     * @param patchList Array of patches.
     */
    protected void run(String sohPath, PatchObject[] patchList, Set<Path> excludeList) {
        OLogger.justlog(OLogger.INFO,
                "ENTERING METHOD: PhaseOneOperator::run(String sohPath, PatchObject[] patchList)");

        CASFileServices cas = new CASFileServices(); // manage patches

        // A null or empty list leaves SOH untouched and saves no key map.
        if (patchList == null || patchList.length == 0) {
            return;
        }

        try {
            // Insertion order keeps the saved keys in patch processing order.
            Map<OPatchPatchKey, PatchObject[]> patchMap = new LinkedHashMap<OPatchPatchKey, PatchObject[]>();

            // In sparse-copy mode, every registered application directory is copied into SOH
            // before any patch runs. mkdir creates only the last level, so sohPath must already
            // exist.
            if (OPatchEnv.isSparseCopy()) {
                Set<String> appDirNames = OPatchEnv.getApplicationWorkingDirectory().keySet();
                for (String appDirName : appDirNames) {
                    File ohAppDirFile = new File(OPatchEnv.getOracleHome() + File.separator + appDirName);
                    File sohAppDirFile = new File(sohPath + File.separator + appDirName);
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("Copy application files from {0} to {1}",
                            ohAppDirFile.getAbsolutePath(), sohAppDirFile.getAbsolutePath()));
                    if (!sohAppDirFile.exists()) {
                        sohAppDirFile.mkdir();
                    }
                    if (ohAppDirFile.exists()) {
                        SystemCall.copyRecurse(ohAppDirFile, sohAppDirFile, true);
                    }
                }
            }

            List<PatchObject> scriptsSavePhList = new ArrayList<PatchObject>();
            // Iteration order over applications is unspecified, but each list keeps patch order,
            // which the size-2 lookup depends on.
            Map<String, ArrayList<PatchObject>> appPatchObjects = new HashMap<>();
            int realInstalledPhNum = 0;
            /* loop through input patch/oneoff list to process patch */
            for (int i = 0; i < patchList.length; i++) {

                PatchObject p = patchList[i];

                PatchObject[] piList = buildInputPatchList(p, patchList);
                // scriptsSavePhList is reset only after a key is saved. Entries from patches whose
                // piList is empty carry forward into the next saved key, and they also count
                // toward realInstalledPhNum.
                scriptsSavePhList.addAll(getScriptsSavePatchList(p, piList));

                // An empty piList means the patch gets no CAS branch and no saved key.
                if (piList.length >= 1) {
                    realInstalledPhNum = realInstalledPhNum + scriptsSavePhList.size();
                    addPatchObjectToAppMap(appPatchObjects, p);
                    // Prepare patchkey
                    OPatchPatchKey opKey = new OPatchPatchKey(p, getKeyPostfix());

                    OLogger.justlog(OLogger.INFO, MessageFormat
                            .format("CAS beginPatchBranch with patchkey \"{0}\". \n", opKey.toString()));

                    Map<Path, String> filesToBeCopied = getCopiedFiles(OPatchEnv.getOracleHome(), piList);

                    // Copy input files to SOH for the current patch only,
                    // skipping files already modified by a previous patch.
                    copyFilesFromOH(sohPath, filesToBeCopied.keySet(), excludeList);
                    // excludeList belongs to the caller and grows across the loop. Every candidate
                    // path is added, even when the file was skipped as already present.
                    for (Path key : filesToBeCopied.keySet()) {
                        excludeList.add(key);
                    }

                    // The branch begins only after the inputs are in SOH, and it wraps the pre
                    // action, modify and post action.
                    cas.begin(opKey);

                    // Run sparse copy pre custom action
                    SparseCopyContext scc = new SparseCopyContext();
                    // The same SparseCopyContext is passed to both the pre and post actions of
                    // this patch, so state set by the pre action is visible to the post action.
                    ICustomizedActionResults preResults = runSparseAction(sohPath, p, scc, true);

                    // Do modify phase for one patch (including multi included)
                    /* modify actions are based on piList */
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("Modifying system on \"{0}\"... \n", sohPath));
                    // Returns relative paths to remove from the original OH. The pre and post
                    // action removals are merged into the same map, and a later entry for an equal
                    // path replaces an earlier one.
                    Map<Path, String> remove = modify(sohPath, piList);

                    addToRemoveList(preResults, remove);

                    OLogger.justlog(OLogger.INFO, MessageFormat
                            .format("CAS endPatchBranch with patchkey \"{0}\". \n", opKey.toString()));

                    // Run sparse copy post custom action
                    ICustomizedActionResults postResults = runSparseAction(sohPath, p, scc, false);
                    addToRemoveList(postResults, remove);

                    // The older version directories are handled only on the final patch, and only
                    // when that patch produced a non-empty piList. If it did not, nothing is
                    // pruned.
                    if (i == patchList.length - 1) {
                        removeTheLastButOneVerDir(sohPath, appPatchObjects, remove);
                    }

                    OLogger.justlog(OLogger.INFO, "A list of files to be removed in original OH is: " + remove);

                    // realInstalledPhNum sums the scripts-save list sizes of the processed patches
                    // so far. With three patches each contributing one entry, the counts are 1, 2,
                    // 3, so only the third end call gets true through this branch.
                    if (realInstalledPhNum == patchList.length) {
                        // always remove if one patch is actually installed
                        cas.end(opKey, remove, true);

                    } else {
                        if (p.getScriptsFlagForOPatchOverCAS() && OPatchEnv.isScriptsEnabledforCAS()) {
                            // always remove in CAS if it is script patch
                            cas.end(opKey, remove, true);
                        } else {
                            cas.end(opKey, remove, false);
                        }
                    }

                    //
                    // Save the patch key, finish one phase
                    //

                    OLogger.justlog(OLogger.INFO, MessageFormat.format(
                            "Save key \"{0}\" and corresponding patch \"{1}\" to the map. \n", opKey.toString(),
                            p.getPatchID()));

                    // Each key maps to all scripts-save patches gathered since the previous saved
                    // key.
                    patchMap.put(opKey, scriptsSavePhList.toArray(new PatchObject[scriptsSavePhList.size()]));

                    // update scripts save patch list
                    scriptsSavePhList = new ArrayList<PatchObject>();
                }
            }

            // Before saving multi-key, verify in CAS.
            cas.verify(null);

            OLogger.justlog(OLogger.INFO, MessageFormat.format("Save the map to \"{0}\" \n", getPrefix()));

            // Save the map
            save(getPrefix(), getPostfix(), patchMap);

        } catch (Exception e) {
            // Callers see only a RuntimeException carrying the original message and stack trace,
            // whatever the checked type was.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseOneOperator::run(String sohPath, PatchObject[] patchList)");
    }

    /**
     * For each application with more than one sparse-copy patch, the entry at position size-2
     * (patch order) is the one removed. For example, with versions [v1, v2, v3], the v2 directory
     * is deleted from SOH and recorded in remove. The prior pointer is then moved to the working
     * version.
     */
    private void removeTheLastButOneVerDir(String sohPath, Map<String, ArrayList<PatchObject>> appPatchObjectDirs,
            Map<Path, String> remove) {

        for (Map.Entry<String, ArrayList<PatchObject>> appPatchObjectDir : appPatchObjectDirs.entrySet()) {
            ArrayList<PatchObject> appPatchObjectList = appPatchObjectDir.getValue();

            // Lists are created with one element, so this guard only covers an externally emptied
            // list.
            if (appPatchObjectList.size() == 0) {
                continue;
            }

            String toBeRemovedAppName = appPatchObjectDir.getKey();

            OLogger.justlog(OLogger.INFO, "Application " + toBeRemovedAppName + " has the application version directory list: " + appPatchObjectList);

            // Get the application version that is the last but one
            if (appPatchObjectList.size() > 1) {
                String toBeRemovedVerDir = appPatchObjectList.get(appPatchObjectList.size()-2).getApplicationVersion();
                File toBeRemovedVerFile = new File(
                        sohPath + File.separator + toBeRemovedAppName + File.separator + toBeRemovedVerDir);
                SystemCall.deleteRecurse(toBeRemovedVerFile, true);
                // find the current prior pointer file
                File oldPriorPtrFile = OPatchEnv.getLatestFileWtihStartString(sohPath, toBeRemovedAppName, "prior-ptr-");
                // Delete the current prior pointer file and create a new one that points to the working application version
                File workingPriorPtrFile = deleteAndCreatePriorAppPtrFile(sohPath, toBeRemovedAppName, oldPriorPtrFile);
                String relativetoBeRemovedAppVerLoc = toBeRemovedAppName + File.separator + toBeRemovedVerDir;
                OLogger.justlog(OLogger.INFO, "Delete the last but one of application version directory: " + relativetoBeRemovedAppVerLoc);
                Path relativetoBeRemovedAppVerPath = Paths.get(relativetoBeRemovedAppVerLoc);
                remove.put(relativetoBeRemovedAppVerPath, relativetoBeRemovedAppVerLoc);
                // keep the new prior pointer file out of the remove list
                if (workingPriorPtrFile != null) {
                    // The substring assumes the pointer file's absolute path starts with sohPath
                    // plus one separator, so sohPath must be absolute and have no trailing
                    // separator. For example, sohPath "/s" and "/s/app/prior-ptr-v3" give
                    // "app/prior-ptr-v3", the same relative form used as keys in remove.
                    String workingPriorPtrLoc = workingPriorPtrFile.getAbsolutePath().substring(sohPath.length() + 1);
                    Path workingPriorPtrPath = Paths.get(workingPriorPtrLoc);
                    // The freshly created pointer must survive in the original OH. Any earlier
                    // entry for the same path is dropped so CAS does not delete it.
                    if (remove.containsKey(workingPriorPtrPath)) {
                        remove.remove(workingPriorPtrPath);
                    }
                }
                // add the old prior pointer file to the remove list
                if (oldPriorPtrFile != null) {
                    OLogger.justlog(OLogger.INFO, "Delete old prior pointer file " + oldPriorPtrFile.getAbsolutePath());
                    // The old pointer is removed by its name under the application directory,
                    // relative to the home.
                    String relativetoBeRemovedAppPtrLoc = toBeRemovedAppName + File.separator + oldPriorPtrFile.getName();
                    Path relativetoBeRemovedAppPtrPath = Paths.get(relativetoBeRemovedAppPtrLoc);
                    remove.put(relativetoBeRemovedAppPtrPath, relativetoBeRemovedAppPtrLoc);
                }
            }
        }
    }

    /* delete the old prior pointer file and create a new one that points to the working application version directory */
    private File deleteAndCreatePriorAppPtrFile(String oracleHomePath, String appName, File priorAppPtrFile) {
        OLogger.justlog(OLogger.INFO, "deleteAndCreatePriorAppPtrFile::Delete the "
                + "current prior pointer file, and create a new one that points to working "
                + "application version directory");
        if (priorAppPtrFile != null && priorAppPtrFile.exists()) {
            try {
                // Only an exception thrown by delete or createNewFile stops the run. A false
                // return from either is not reported here.
                priorAppPtrFile.delete();
            } catch(Exception e) {
                RuntimeException re = new RuntimeException("OPatch failed to delete prior application "
                        + "pointer file " + priorAppPtrFile.getAbsolutePath());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }

        String workDir = OPatchEnv.getApplicationWorkingDirectory().get(appName);
        if (workDir != null) {
            OLogger.justlog(OLogger.INFO, "Create a prior pointer based on the working application version directory : " + workDir);
            // Assumes workDir begins with appName plus one separator. For example, "app/v3" with
            // appName "app" yields "v3" and the file "prior-ptr-v3".
            String workDirName = workDir.substring(appName.length() + 1);
            String fileName = "prior-ptr-" + workDirName;
            priorAppPtrFile = new File(oracleHomePath + File.separator + appName + File.separator + fileName);
            OLogger.justlog(OLogger.INFO, "The new prior pointer is : " + priorAppPtrFile.getAbsolutePath());
            try {
                priorAppPtrFile.createNewFile();
            } catch (Exception e) {
                RuntimeException re = new RuntimeException("OPatch failed to create prior application "
                        + "pointer file " + priorAppPtrFile.getAbsolutePath());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
            return priorAppPtrFile;
        }
        // Null means no working directory is registered for the application. The caller then
        // leaves the remove list alone for the new pointer.
        return null;
    }

    /**
     * Only sparse-copy patches are recorded, grouped by application name in the order they are
     * processed.
     */
    private void addPatchObjectToAppMap(Map<String, ArrayList<PatchObject>> appPatchObjects,
            PatchObject pObject) {
        String appName = pObject.getApplicationName();

        if (pObject.isSparseCopy()) {
            if (appPatchObjects.get(appName) == null) {
                ArrayList<PatchObject> pObjectList = new ArrayList<PatchObject>();
                pObjectList.add(pObject);
                appPatchObjects.put(appName, pObjectList);
            } else {
                ArrayList<PatchObject> pObjectList = appPatchObjects.get(appName);
                pObjectList.add(pObject);
                appPatchObjects.put(appName, pObjectList);
            }
        }
    }

    private void addToRemoveList(ICustomizedActionResults results, Map<Path, String> remove) {
        if (results != null) {
            List<String> removeList = results.getRemoveFiles();
            for (String removeFile : removeList) {
                Path removePath = Paths.get(removeFile);
                remove.put(removePath, removeFile);
            }
        }
    }

    private ICustomizedActionResults runSparseAction(String sohPath, PatchObject p, SparseCopyContext scc,
            boolean flag) {
        ICustomizedActions customizedAction = null;

        if (flag) {
            customizedAction = p.getPreCustomizedAction(scc, sohPath);
        } else {
            customizedAction = p.getPostCustomizedAction(scc, sohPath);
        }
        // The action getters must not return null, because run is called without a check. A null
        // result is tolerated by addToRemoveList.
        return customizedAction.run();
    }

    /**
     * Children classes implement this method to provide the exact modify method.
     * 
     * @param sohPath
     * @param piList
     *            the input list
     * @return
     */
    protected abstract Map<Path, String> modify(String sohPath, PatchObject[] piList) throws Exception;

    /**
     * Each derived class defines what its idea of input patch list
     * 
     * @param patch
     *            the current patch
     * @param patchList
     *            the list of patches to be processed in phase 1
     * @return the output list
     */
    protected abstract PatchObject[] buildInputPatchList(PatchObject patch, PatchObject[] patchList);

    /**
     * Each derived class defines what its idea of scripts save patch list
     * 
     * @param patch
     *            the current patch
     * @param patchList
     *            the list of patches to be processed in phase 1
     * @return the output list
     */
    protected abstract List<PatchObject> getScriptsSavePatchList(PatchObject patch, PatchObject[] patchList);

    /**
     * @return the dir name to save patch keys
     */
    protected abstract String getPrefix();

    /**
     * @return the patchkey postfix
     */
    protected abstract String getKeyPostfix();

    /**
     * @return the patchkey postfix
     */
    protected String getPostfix() {
        // The postfix separates saved files written in SDK mode from those written in CLI mode.
        if (OPatchEnv.isOPatchSDKMode()) {
            return "SDK";
        } else {
            return "CLI";
        }
    }

    /**
     * This method can be called by any derived classes directly to store patch keys
     * and other description files.
     */
    protected void save(String prefix, String postfix, Map<OPatchPatchKey, PatchObject[]> patchMap) throws IOException {

        OLogger.justlog(OLogger.INFO, "Saving patch keys and custom scripts..");

        /*
         * Set up reference to save/reload/clean initial export actions: these
         * generate pre() and post() calls for initial patches before and after
         * the cas operations.
         */
        InitScriptPatchActions inits = new InitScriptPatchActions();
        InitReadMePatchActions initrms = new InitReadMePatchActions();
        /* pre() and post() calls for a MakeAction */
        MakePatchActions makes = new MakePatchActions();

        PreScriptPatchActions pres = new PreScriptPatchActions();
        PreReadMePatchActions prerms = new PreReadMePatchActions();

        PostScriptPatchActions posts = new PostScriptPatchActions();
        PostReadMePatchActions postrms = new PostReadMePatchActions();

        inits.save(prefix, postfix, patchMap);
        initrms.save(prefix, postfix, patchMap);

        pres.save(prefix, postfix, patchMap);
        prerms.save(prefix, postfix, patchMap);

        posts.save(prefix, postfix, patchMap);
        postrms.save(prefix, postfix, patchMap);

        makes.save(prefix, postfix, patchMap);

        OLogger.justlog(OLogger.INFO, "Finished saving patch keys and custom scripts.");
    }

    /**
     * Calcualte the list of files that are needed to be copied to SOH from OH
     * 
     * @param oh
     *            the OH
     * @param patches
     *            input patches
     * @return the map between relative path (that is needed to be created in
     *         SOH) and its string form
     * 
     * @see <code>OPatchSessionHelper.getIncludedMakeActions</code>
     */
    private Map<Path, String> getCopiedFiles(String oh, PatchObject[] patches) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseOneOperator::getCopiedFiles (String oh, PatchObject[] patches)");

        // With no patches there is nothing to copy. Make actions are not consulted either.
        if (patches == null || patches.length == 0) {
            return new HashMap<Path, String>();
        }

        Map<Path, String> copy = new HashMap<Path, String>();

        // to handle possible multi-included patches
        Set<String> patchfiles = new HashSet<String>();

        OneOffEntry[] oneoffs = new OneOffEntry[patches.length];

        for (int i = 0; i < patches.length; i++) {
            oneoffs[i] = patches[i].toOneOffEntry(oh);
            String[][] filesTouched = oneoffs[i].getFilesTouched(oh);

            OLogger.justlog(OLogger.INFO, "Getting list of files touched by patch " + oneoffs[i].getPatchID());

            // we are interested in filename(2nd element)
            for (int x = 0; x < filesTouched.length; x++) {
                // Only column 1 of each touched-file row, the file name, is used.
                String touchfile = filesTouched[x][1];
                // Don't skip $OH, which maybe needed in relink. It will be
                // checked in copy method below.
                patchfiles.add(touchfile);
                OLogger.justlog(OLogger.INFO,
                        MessageFormat.format("file \"{0}\" touched by the patch, adding to copy list. \n", touchfile));
            }
            // the jar file list touched by the inner jar action also added
            ListIterator<JarAction> iter = patches[i].getAllIncludedJarActions();
            while (iter.hasNext()) {
                JarAction jarAction = iter.next();
                String[] jarfiles = jarAction.filesTouched(oh);
                for (String jarfile : jarfiles) {
                    patchfiles.add(jarfile);
                    OLogger.justlog(OLogger.INFO, MessageFormat.format(
                                "multi-layer container file \"{0}\" touched by patch, adding to copy list. \n",
                                jarfile));
                }
            }
            //
            // Re-check all existing files, let CAS do real copy for new files.
            // At last we add previously touched files to copy list, again.
            //
            for (String patchfile : patchfiles) {
                File file = new File(patchfile);
                if (file.exists()) {
                    // Only copy the ones in OH, cas can avoid copy new files.
                    patchfile = patchfile.substring(oh.length() + 1, patchfile.length());
                    Path relativePath = Paths.get(patchfile);
                    
                    OLogger.justlog(OLogger.INFO, MessageFormat.format(
                            "file \"{0}\" touched by the patch and existed in OH, adding to copy list. \n", patchfile));
                    
                    copy.put(relativePath, patchfile);
                }
            }
        }

        // handle make actions relavant
        MakeAction[] makes = OPatchSessionHelper.getIncludedMakeActions(oh, patches);
        for (MakeAction m : makes) {
            String makefile = m.getMakeFile();
            String changedir = m.getChangeDirectory();
            // Make files are added without an existence check or prefix stripping. copyFilesFromOH
            // prepends the OH path to this changedir-based path.
            makefile = changedir + File.separator + makefile;

            Path makePath = Paths.get(makefile);
            copy.put(makePath, makefile);

            OLogger.justlog(OLogger.INFO,
                    MessageFormat.format("make file \"{0}\" needed for relink, adding to copy list. \n", makefile));
        }

        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseOneOperator::getCopiedFiles (String oh, PatchObject[] patches)");
        return copy;
    }

    /*
     * Utility to copy files from OH into destination.
     * 
     * @param destination the SOH
     * 
     * @param relativeFileSet a set of relative path of files which need to be
     * copied
     */
    private void copyFilesFromOH(String destination, Set<Path> relativeFileSet, Set<Path> excludeListSet)
            throws IOException {

        for (Path file : relativeFileSet) {

            // Paths are compared as relative Path values, so they must use the same relative form
            // as the excludeList entries.
            if (excludeListSet.contains(file)) {
                OLogger.justlog(OLogger.INFO, MessageFormat.format(
                        "skip copying file \"{0}\" because it has been modified by previous patch in shadow OH. \n", file));
                continue;
            }

            File ohFile = new File(OPatchEnv.getOracleHome() + File.separator + file);
            File sohFile = new File(destination + File.separator + file);

            SystemCall.copyFile(ohFile, sohFile);
        }

    }
}

package oracle.opatch.cas;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.errors.FileWriteException;
import oracle.glcm.opatch.content.lib.CASServices;
import oracle.opatch.OPatchCASOracleHome;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Light weight wrapper around the CAS library for OPatch.
 * 
 * Every operation logs its start and end; failures are reported and rethrown as a RuntimeException.
 */
public class CASFileServices
{
  /**
   *  Loads the Content Addressable Store libraries for the given Oracle home.
   *  
   * @param oh
   *          - location to bootstrap to
   */
  public void initialize(String oh)
  {
    try
    {
      // The canonical path resolves relative segments and symbolic links, so CAS is bootstrapped
      // on the real home location. An IOException from this call is treated as fatal like any
      // other failure.
      String ohPath = Paths.get(oh).toFile().getCanonicalPath();
      OPatchCASOracleHome coh = new OPatchCASOracleHome(ohPath, ".cas");

      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Loading CAS libraries");
      CASServices.Initialize(coh);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS library loaded");
    }
    catch (Throwable t)
    {
      OLogger.println("Failed to initialize OPatch/CAS (.cas). OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      // Only the message is carried over and the cause is not chained. The full stack trace exists
      // only in the log written just above. This pattern repeats in every method below.
      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }
  
  /**
   * Cleans up the CAS store
   */
  public void cleanup()
  {
    try
    {
      //cleanup the cas store
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - data store cleanup started");
      CASServices.Cleanup();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - data store cleanup completed");
    }
    catch (Throwable t)
    {
      OLogger.println("Failed to clean up CAS store. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;

    }
  }

  /**
   * Builds the CAS data store. A FileWriteException is fatal, any other error is only logged.
   * 
   * @throws Throwable
   */
  public void build() throws Throwable
  {
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Initializing CAS and building data store");
      casFileServices.buildCasStore(false);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Initialized CAS and building data store completed");
    }
    catch (Throwable t)
    {
      // Only a FileWriteException stops OPatch. Every other failure falls through to the log lines
      // below and build() returns normally.
      if (t instanceof FileWriteException )
      {
        OLogger.println("OPatch init/build CAS store failed. OPatch cannot proceed.\n");

        OLogger.printStackTrace(t);

        RuntimeException re = new RuntimeException(t.getMessage());
        throw re;
      }
      
      // A non-fatal build error is recorded here and the caller continues as if the store were
      // built.
      OLogger.printlnOnLog("buildCasStore error: " + t.getMessage());
      OLogger.printStackTrace(t);
    }
  }

  /**
   * Creates a shadow home for the current branch, copying or hard linking the supplied files into it.
   * 
   * @param shadowDir
   *          - location of the shadow home
   * @param copy
   *          - list of file paths to perform a copy on 
   * @param hardlink
   *          - list of file paths to perform a hard link on
   */
  public void create(String shadowDir,Map<Path, String> copy, Map<Path, String> hardlink)
  {
    //get the branch key
    String branchKey = OPatchEnv.getBranchKey();
    // The branch key is read before the try. A failure in getBranchKey therefore propagates as-is,
    // without the message and wrapping below.
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      // The tag key is always null from this wrapper. The argument between copy and hardlink is
      // also always null.
      String tagKey = null;
      
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - creating shadow branch");
      casFileServices.createShadowOH(shadowDir, branchKey, tagKey, copy, null, hardlink);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - created shadow branch");
      
    }
    catch (Throwable t)
    {
      OLogger.println("Failed to create the Shadow Home (" + shadowDir + "). OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }

  /**
   * Destroys the shadow home of the current branch
   */
  public void destroy()
  {
    //get the branchKey
    String branchKey = OPatchEnv.getBranchKey();
    // The branch key is read outside the try, so a failure there is not reported or wrapped here.
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - destroying shadow branch");
      
      casFileServices.destroyShadowOH(branchKey, false);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - shadow branch destroyed");
    }
    catch (Throwable t)
    {
      OLogger.println("Failed to destroy shadow home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }

  /**
   * Begins the patch transaction for the given patch on the current branch and applies it to the shadow home.
   * 
   * @param opKey
   *          - the key to present to the CAS API
   */
  public void begin(OPatchPatchKey opKey)
  {
  
    String branchKey = OPatchEnv.getBranchKey();
    // The branch key is read outside the try. A failure there bypasses the message below.
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();

      // A null opKey throws NullPointerException here, which is reported and wrapped like any CAS
      // failure.
      ICASFileServices.PatchKey patchKey = opKey.getCASKey();
      
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting patch transaction and applying patch to shadow home");

      // when begin patch branch failed, the whole method fails
      casFileServices.beginPatchBranch(branchKey, patchKey);

      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed patch transaction and applied patch to shadow home");
      

    }
    catch (Throwable t)
    {
      OLogger.println("Failed to begin the patch transaction to shadow home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;

    }
  }

  /**
   * Ends the current patch transaction, committing the patch to the shadow home.
   * 
   * @param opKey
   *          - the key of the patch to commit
   * @param remove - files to remove
   * @param endSession - whether the session ends with this transaction
   */
  public void end(OPatchPatchKey opKey, Map<Path, String> remove, boolean endSession)
  {
    try
    {

      ICASFileServices casFileServices = CASServices.getFileServices();
      
      // endPatchBranch is given no branch key. The transaction is identified by the patch key
      // passed to begin().
      ICASFileServices.PatchKey patchKey = opKey.getCASKey();
      
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - committing patch to shadow home and ending transaction");
      casFileServices.endPatchBranch(patchKey, remove, endSession);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - committed patch to shadow home and ending transaction");
      
    }
    catch (Throwable t)
    {
      OLogger.println("Failed to end the patch transaction to shadow home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;

    }
  }

  /**
   * Replaces the hard linked files of the Oracle home with real copies.
   */
  public void copyOh()
  { 
    try{
      ICASFileServices casFileServices = CASServices.getFileServices();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - changing oracle home files from hard link to a real copy");
      casFileServices.copyHardLinkOH(null, null);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - changed oracle home files from hard link to a real copy");
      
    }
    catch(Throwable t)
    {
      OLogger.println("Failed to copy hardlink in Oracle home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }

  /**
   * Cleans up the shadow home of the given branch.
   * 
   * @param branchKey
   *          - the branch to wipe
   */
  public void cleaupShadowOH(String branchKey)
  {
    try{
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Cleanup shadow home started.");
      ICASFileServices casFileServices = CASServices.getFileServices();
      casFileServices.cleanupShadowOH(branchKey);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Cleanup shadow home Finished.");
    }
    catch(Throwable t)
    {
      OLogger.println("Failed to cleanup shadow home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }

  /**
   * Normalizes the Oracle home, taking the new files found in it into account.
   */
  public void normalizeOH()
  {
    
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      // New files are collected before normalization starts, so the set passed to normalizeOH
      // reflects the home as it was before this call.
      Collection<Path> newFiles = casFileServices.checkNewFiles(null);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - started normalizing oracle home");
      casFileServices.normalizeOH(newFiles, null);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed normalization of oracle home");
      
    }
    catch(Throwable t)
    {
      OLogger.println("Failed to normalize the Oracle home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }

  }
  
  /**
   * Commits the changes of the shadow home back to the real oracle home, syncing only the delta.
   * 
   * @param opKey
   *          - the patch to commit; null commits all patches
   * @param ignore - files to ignore
   */
  public void commit(OPatchPatchKey opKey, Map<Path, String> ignore)
  {
    
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      
      String branchKey = OPatchEnv.getBranchKey();
          
      // The same delta-only options are used whether one patch or all patches are pushed.
      ICASFileServices.CasApiOpts opts = casFileServices.getCasApiOpts().setSyncDeltaOnly();

      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - started committing changes from shadow oh to real oh");

      // A null opKey pushes every patch on the branch. The return keeps the single-patch push and
      // its log line from also running.
      if (opKey == null)
      {
        casFileServices.pushFromBranch(branchKey, null, ignore, opts);
        OLogger.justlog(OLogger.INFO,
            "[OPSR-TIME] CAS - completed committing all patches from shadow oh to real oh");
        return;
      }

      ICASFileServices.PatchKey key = opKey.getCASKey();
      casFileServices.pushFromBranch(branchKey, key, ignore, opts);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed committing patch from shadow oh to real oh");
    }
    catch(Throwable t)
    {
      // This message omits "cannot proceed", but the failure is still rethrown as fatal.
      OLogger.println("Failed to commit changes from shadow home to Oracle home.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }

  }

  /**
   * Verifies the consistency of the given CAS branch.
   * 
   * @param branchKey
   *          - the branch to verify
   */
  public void verify(String branchKey)
  {
    // check branch consistency
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - verifying branch");
      casFileServices.verifyCasBranch(branchKey);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - verified branch");
      
    }
    catch (Throwable t)
    {
      // A null branchKey is printed as "null" in this message.
      OLogger.println("Failed to verify CAS branch key: " + branchKey + ". OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }

  /**
   * Synchs the latest changes to the master branch.
   */
  public void synch(Map<Path, String> ignore)
  {
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - synching latest changes to master branch");
      casFileServices.syncLatestToMaster(ignore);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - synched latest changes to master branch");
      
    }
    catch (Throwable t)
    {
      OLogger.println("Failed to synch up master branch to the latest CAS record. OPatch cannot proceed.\n");
      
      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }
  /**
   * Rescans the master branch and builds a memento for the given patch key.
   */
  public void rescan(OPatchPatchKey opKey)
  {
    try
    {
   
      ICASFileServices casFileServices = CASServices.getFileServices();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to rescan master branch and build memento");
      // opKey must be non-null. Otherwise the NullPointerException is reported as a rescan
      // failure.
      casFileServices.rescanBuildMemento(opKey.getCASKey());
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed rescan master branch and build memento");
    }
    catch(Throwable t)
    {
      OLogger.println("Failed to rescan the Oracle home. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }
  
  /**
   * Prints the warnings collected by CAS, if there are any.
   * 
   */
  public void getWarnings()
  { 
    // There is no try here, so any exception from CAS propagates unwrapped. A null or empty set
    // prints nothing.
    Set<String> warnings = CASServices.getCASWarnings();
    if( warnings != null && warnings.size() > 0)
    {
      int i = 0;
      OLogger.println("\nThere are " + warnings.size() + " warning(s):");
      for (String warning: warnings) {
        // Numbering starts at 1, giving "1/ first", "2/ second". The order is whatever the
        // returned set iterates in.
        OLogger.println(++i + "/ " + warning);
      }
      OLogger.println("");
      
    }
  }
}

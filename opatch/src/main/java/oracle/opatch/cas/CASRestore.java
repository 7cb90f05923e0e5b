package oracle.opatch.cas;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.lib.CASServices;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Restores the real oracle home to the latest stable memento recorded in CAS.
 * 
 *
 */
public class CASRestore {

  /**
   * This stays null until init() finds a memento. restore() does nothing to the home while it is
   * null.
   */
  private ICASFileServices.PatchKey key;
  public CASRestore()
  {
    key = null;
  }
  
  /**
   * Retrieves the key of the latest stable memento.
   */
  public void init()
  {
    try
    {
      ICASFileServices casFileServices = CASServices.getFileServices();
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Init restore, retrieving latest stable memento");
      ICASFileServices.PatchKey latestKey = casFileServices.getLatestPatch(null);
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Init restore, retrieved latest stable memento");
      
      // The key is assigned only after getLatestPatch succeeds. On failure the previous value is
      // kept and the exception is rethrown.
      key = latestKey;
    }
    catch(Throwable t)
    {
      OLogger.println("Failed to retrieve latest stable memento for restore.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
    
  }

  /**
   * Restores the real oracle home to the memento whose key was retrieved by init. Does nothing if no key was found.
   */
  public void restore()
  {
    
    try{
      
      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - restoring current oh to latest stable memento");
      ICASFileServices casFileServices = CASServices.getFileServices();
      // When init() was not called or found no memento, this logs "null".
      OLogger.justlog(OLogger.INFO, "Latest stable memento for restore is " + key);
      // With no key, restore() still logs start and completion but leaves the Oracle home
      // untouched.
      if (key != null)
      {
        // A null Oracle home fails inside the try and is reported as a restore failure.
        Path path = Paths.get(OPatchEnv.getOracleHome());
        casFileServices.restorePatchMemento(key,path);
      }

      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - restored current oh to latest stable memento");
    }
    catch(Throwable t)
    {
      OLogger.println("Failed to restore the current Oracle home to the latest patching session. OPatch cannot proceed.\n");

      OLogger.printStackTrace(t);

      RuntimeException re = new RuntimeException(t.getMessage());
      throw re;
    }
  }

}

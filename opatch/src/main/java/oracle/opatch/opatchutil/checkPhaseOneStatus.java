/*
 * Checks a list of patch locations against the status that OPatchOverCASUtil.deserializeStatus
 * reports for an Oracle home. Each location is loaded as a PatchObject and the array is passed on.
 * The returned TwoPhaseMatchType decides the outcome: NONE and DIFFERENT throw a RuntimeException
 * with a localized message, SAME prints one, and any other value returns quietly.
 */
package oracle.opatch.opatchutil;

import oracle.opatch.OPatchOverCASUtil;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.twophase.TwoPhaseMatchType;

public class checkPhaseOneStatus {

     public static void checkPhaseOneStatus(String oracleHomePath, String[] patchLocations)
         throws RuntimeException {

         StringBuffer buff =
               new StringBuffer("oracle.opatch.opatchutil::checkPhaseOneStatus()");
         OLogger.debug(buff);

         PatchObject[] po = new PatchObject [patchLocations.length];
         for (int i = 0; i < po.length; i++ ) {
           try{
            po[i] = new PatchObject(patchLocations[i]);
            buff.append("debug::this patch is "+ po[i].getPatchID());
            OLogger.debug(buff);
           } catch(Exception e) {
            // Any load failure is rethrown unchecked, keeping its message and stack trace, so the
            // first bad location stops the check before deserializeStatus runs.
            RuntimeException t = new RuntimeException(e.getMessage());
            t.setStackTrace(e.getStackTrace());
            throw t;
           }
         }

         TwoPhaseMatchType matchType =
                 OPatchOverCASUtil.deserializeStatus(oracleHomePath, po);

         switch (matchType){
         case NONE:
           throw new RuntimeException(OLogger.getString("OUI-68201"));
         case DIFFERENT:
           throw new RuntimeException(OLogger.getString("OUI-68202"));
         case SAME:
           OLogger.println(OLogger.getString("OUI-68203"));
           break;
         default:// do nothing;
         }
     }
}

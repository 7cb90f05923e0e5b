/*
 * Phase-one operator for applying patches. It names its key file and key postfix, picks which
 * patches form the input for a given patch, and performs the apply through
 * NApply.legacy_process_binary. modify clears the auto-rollback one-off list before applying and
 * always returns an empty path map.
 */
package oracle.opatch.twophase;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchutil.NApply;
import oracle.opatch.opatchutil.OPatchUtilHelper;

public class NApplyOperator extends PhaseOneOperator{

    /**
     * String prefix
     * key file location under the prereq result directory
     */
    public String getPrefix(){
        return OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) + File.separator + "napply.key";
    }

    /**
     * String keyPostfix
     */
    public String getKeyPostfix(){
        return "napply";
    }

    public Map<Path, String> modify(String soh, PatchObject[] piList) throws Exception{
      // The auto-rollback one-offs are reset to an empty array before the apply runs.
      OPatchUtilHelper.setAutoRollbackOneOffs(new OneOffEntry[0]);
      NApply.legacy_process_binary(soh, piList);
      return new HashMap<>();
    }


    public PatchObject[] buildInputPatchList(PatchObject patch, PatchObject[] patchList){
         // A composite patch counts only when it is an active sub-patch; then every sub-patch
         // under its parent directory is returned, otherwise an empty array. A plain patch is
         // returned on its own.
         if (patch.getIsComposite()){
            if (patch.isActiveCompositeSubPatch()){
                String patchLoc = patch.getPatchLocation();
                String topCompositeLoc = new File(patchLoc).getParent();
                return CompositePatchObject.getCompositeSubPatches(topCompositeLoc);
            }
            else{
                return new PatchObject[0];
            }
        } else {
            return new PatchObject[]{patch};
        }
    }

    public List<PatchObject> getScriptsSavePatchList(PatchObject p, PatchObject[] piList){
         // Only the given patch goes in, as a new mutable list; piList is not used.
         return new ArrayList<>(Arrays.asList(p));
    }

}

package oracle.opatch.cas;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.opatch.PatchObject;

/**
 * The key of a patch in CAS: the cooked patch ID followed by the operation postfix.
 */
public class OPatchPatchKey
{
  private final PatchObject patch;
  private final String postfix;

  /**
   * @param patch
   *          - the patch the key names
   * @param postfix
   *          - the operation, e.g. "napply"
   */
  public OPatchPatchKey(PatchObject patch, String postfix)
  {
    this.patch = patch;
    this.postfix = postfix;
  }

  /**
   * @return the key as the CAS API takes it
   */
  public ICASFileServices.PatchKey getCASKey()
  {
    return new ICASFileServices.PatchKey(toString());
  }

  /**
   * @return cooked patch ID and postfix, e.g. "12345_0_napply"
   */
  public String toString()
  {
    return patch.getCookedPatchID() + "_" + postfix;
  }
}

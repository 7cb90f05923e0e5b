package oracle.opatch;

import oracle.glcm.opatch.content.api.CASOracleHome;

/**
 * The Oracle home as OPatch hands it to the CAS library.
 */
public class OPatchCASOracleHome extends CASOracleHome
{
  /**
   * @param path
   *          - location of the Oracle home
   * @param storeName
   *          - name of the store folder inside the home
   */
  public OPatchCASOracleHome(String path, String storeName)
  {
    super(path, storeName);
  }
}

/*
 * Loads oraparam.ini as a Java properties file to report the OUI version.
 */
package oracle.opatch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OPatchSDK {

    /**
     * @return OUI_VERSION of the Oracle home's oui/oraparam.ini, e.g. "12.2.0.1.5"
     */
    public static String getOUIVersion() {
        Properties oraparam = new Properties();
        // The path is built with '/' on every platform.
        try (InputStream in = new FileInputStream(OPatchEnv.getOracleHome() + "/oui/oraparam.ini")) {
            oraparam.load(in);
        } catch (IOException e) {
            // Only the message of the IOException is kept, not the exception itself.
            throw new RuntimeException("OPatch cannot read the OUI version: " + e.getMessage());
        }
        // Null when the file has no OUI_VERSION key.
        return oraparam.getProperty("OUI_VERSION");
    }
}

/*
 * Tests what EnvInfo reports for the home set in OPatch.ORACLE_HOME: the model code, the exec
 * mode, the OUI version and whether OUI exists. Each property is cleared after every test, because
 * system properties are shared across the whole JVM.
 */
package oracle.opatch.ops;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.TestHomes;

class EnvInfoTest {

    @TempDir
    Path home;

    @AfterEach
    void clearSettings() {
        System.clearProperty("OPatch.ORACLE_HOME");
        System.clearProperty("OPatch.SDK_MODE");
        System.clearProperty("OPatch.OUI_LOCATION");
    }

    @Test
    void reportsTheEnvironmentOfTheHome() throws Exception {
        // The version line reads 12.2.0.1.5, and getOUIVersion reports only "12.2".
        TestHomes.write(home, "oui/oraparam.ini", "[Oracle]\nOUI_VERSION=12.2.0.1.5\n");
        System.setProperty("OPatch.ORACLE_HOME", home.toString());
        EnvInfo info = new EnvInfo();

        // The model code is 1 without a .cas folder and 2 once the folder exists, read again on
        // each call.
        assertEquals(1, info.getModelCode());
        Files.createDirectory(home.resolve(".cas"));
        assertEquals(2, info.getModelCode());
        assertEquals("CLI", info.getExecMode());
        System.setProperty("OPatch.SDK_MODE", "true");
        assertEquals("SDK", info.getExecMode());
        assertEquals("12.2", info.getOUIVersion());
        assertTrue(info.isOUIExists());
        // An explicit OUI location takes precedence over home/oui, so a missing folder gives
        // false.
        System.setProperty("OPatch.OUI_LOCATION", home.resolve("elsewhere").toString());
        assertFalse(info.isOUIExists());
    }

    @Test
    void blankOUILocationFallsBackToTheHome() throws Exception {
        System.setProperty("OPatch.ORACLE_HOME", home.toString());
        // A blank location is treated as unset and falls back to home/oui, which gives false until
        // that folder is created.
        System.setProperty("OPatch.OUI_LOCATION", " ");
        assertFalse(new EnvInfo().isOUIExists());
        Files.createDirectory(home.resolve("oui"));
        assertTrue(new EnvInfo().isOUIExists());
    }
}

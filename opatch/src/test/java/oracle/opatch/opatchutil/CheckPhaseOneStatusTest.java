/*
 * Tests checkPhaseOneStatus against a home whose shadow gets phase one applied for patches a and
 * b. Before phase one, the check fails with OUI-68201. Given the same patches in another order, it
 * prints OUI-68203. Given a different set, it fails with OUI-68202. Given a location without
 * patch.properties, it fails on reading the metadata.
 */
package oracle.opatch.opatchutil;

import static oracle.opatch.TestHomes.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.PatchObject;
import oracle.opatch.TestHomes;
import oracle.opatch.twophase.PhaseOneExecutor;

class CheckPhaseOneStatusTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearHome() {
        System.clearProperty("OPatch.ORACLE_HOME");
    }

    @Test
    void answersFromWhatPhaseOneSaved() throws Throwable {
        Path home = dir.resolve("home");
        write(home, "lib/a.txt", "old");
        String a = write(dir.resolve("a"), "patch.properties", "id=1\ncopy=lib/a.txt", "files/lib/a.txt", "a");
        String b = write(dir.resolve("b"), "patch.properties", "id=2\ncopy=lib/b.txt", "files/lib/b.txt", "b");
        String oh = home.toString();
        // Sets the home property and lays soh as hard links to the home's files, which is the
        // layout phase one works on.
        TestHomes.shadow(home, dir.resolve("soh"));

        // No phase one has been run for this home yet.
        RuntimeException none = assertThrows(RuntimeException.class,
                () -> checkPhaseOneStatus.checkPhaseOneStatus(oh, new String[] {a, b}));
        assertTrue(none.getMessage().startsWith("OUI-68201"));

        new PhaseOneExecutor().execute(dir.resolve("soh").toString(),
                new PatchObject[] {new PatchObject(a), new PatchObject(b)}, new PatchObject[0]);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // The order is {b, a} against the {a, b} that phase one ran for, so the match does not
            // depend on order. The result is printed rather than thrown, which is why standard
            // output is captured here.
            checkPhaseOneStatus.checkPhaseOneStatus(oh, new String[] {b, a});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("OUI-68203"));

        // {a} alone differs from the saved set {a, b}.
        RuntimeException different = assertThrows(RuntimeException.class,
                () -> checkPhaseOneStatus.checkPhaseOneStatus(oh, new String[] {a}));
        assertTrue(different.getMessage().startsWith("OUI-68202"));
        // The home folder has no patch.properties, so the failure names that file.
        RuntimeException noMetadata = assertThrows(RuntimeException.class,
                () -> checkPhaseOneStatus.checkPhaseOneStatus(oh, new String[] {a, oh}));
        assertTrue(noMetadata.getMessage().contains("patch.properties"));
    }
}

/*
 * Tests PhaseOneExecutor, which applies and rolls back patches in a shadow home laid by
 * TestHomes.shadow, while a commit through the content store copies the result into the real home.
 * The tests cover backups, the unchanged-file list, jar entries, the prerequisite key files, a
 * path that is removed and then written again across sessions, the expansion of an active
 * composite, sparse application versions, and a rollback of a patch that is not installed. The
 * order is always: shadow, then execute, then commit.
 */
package oracle.opatch.twophase;

import static oracle.opatch.TestHomes.read;
import static oracle.opatch.TestHomes.write;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.TestHomes;
import oracle.opatch.cas.CASFileServices;

class PhaseOneExecutorTest {

    @TempDir
    Path dir;

    /**
     * The application working directory map is shared static state, so it is cleared along with
     * the properties after each test.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("OPatch.ORACLE_HOME");
        System.clearProperty("OPatch.SPARSE_COPY");
        OPatchEnv.getApplicationWorkingDirectory().clear();
    }

    private PatchObject[] patches(String... locations) throws Exception {
        PatchObject[] patches = new PatchObject[locations.length];
        for (int i = 0; i < locations.length; i++) {
            patches[i] = new PatchObject(locations[i]);
        }
        return patches;
    }

    @Test
    void appliesThenRollsBackInTheShadowHome() throws Throwable {
        Path home = dir.resolve("home"), soh = dir.resolve("soh");
        // Each home file is given as a path and content pair: a.txt gets replaced, c.txt matches
        // p2's copy exactly, and ins.mk is the target of p1's make action.
        write(home, "lib/a.txt", "old", "lib/c.txt", "same", "make/ins.mk", "all:");
        new JarOutputStream(Files.newOutputStream(home.resolve("lib/x.jar"))).close();
        // p1 copies two files, adds a/B.class to lib/x.jar, runs a make action, and carries a pre
        // script under custom/scripts.
        String p1 = write(dir.resolve("p1"), "patch.properties",
                "id=101\ncopy=lib/a.txt,lib/new.txt\njar=lib/x.jar:a/B.class\nmake=make:ins.mk:install",
                "files/lib/a.txt", "new", "files/lib/new.txt", "created", "files/lib/x.jar/a/B.class", "b2",
                "custom/scripts/pre", "echo pre");
        String p2 = write(dir.resolve("p2"), "patch.properties", "id=102\ncopy=lib/c.txt", "files/lib/c.txt", "same");
        CASFileServices cas = TestHomes.shadow(home, soh);

        // Applies p1 and p2 to the shadow and rolls back nothing. The home stays untouched until
        // commit.
        new PhaseOneExecutor().execute(soh.toString(), patches(p1, p2), new PatchObject[0]);
        assertEquals("new", read(soh, "lib/a.txt"));
        assertEquals("old", read(home, "lib/a.txt"));
        // Before overwriting a.txt, the old content is saved under .patch_storage/101_0, where the
        // folder name is the id, an underscore and unique id 0.
        assertEquals("old", read(soh, ".patch_storage/101_0/files/lib/a.txt"));
        // p2's copy matches the home byte for byte, so c.txt is only listed as unchanged.
        assertEquals("lib/c.txt\n", read(soh, ".patch_storage/102_0/unchanged_files.txt"));
        assertTrue(Files.exists(soh.resolve(".patch_storage/101_0/original_patch/custom/scripts/pre")));
        assertTrue(Files.exists(soh.resolve("inventory/oneoffs/102/patch.properties")));
        try (JarFile patched = new JarFile(soh.resolve("lib/x.jar").toFile())) {
            assertNotNull(patched.getEntry("a/B.class"));
        }
        Path prereq = Path.of(OPatchEnv.getPrereqResultFileLoc(home.toString()));
        // Each key file has one line per patch: key, id and action, separated by tabs. p2 has no
        // pre script and no make action, so its action field is empty.
        assertEquals("101_0_napply\t101\t" + p1 + "/custom/scripts/pre\n102_0_napply\t102\t\n",
                Files.readString(prereq.resolve("napply.key.pre.CLI")));
        assertEquals("101_0_napply\t101\tmake:ins.mk:install\n102_0_napply\t102\t\n",
                Files.readString(prereq.resolve("napply.key.make.CLI")));

        // Committing copies the shadow's changes, including the inventory, into the home.
        cas.commit(null, new HashMap<Path, String>());
        assertEquals("new", read(home, "lib/a.txt"));
        assertEquals("created", read(home, "lib/new.txt"));
        assertTrue(Files.exists(home.resolve("inventory/oneoffs/101/patch.properties")));

        // Rolls 101 back using the file map of the installed copy, which is located through the
        // home.
        new PhaseOneExecutor().execute(soh.toString(), new PatchObject[0],
                patches(OPatchEnv.getPatchFilemapInfoLoc(home.toString(), "101")));
        assertEquals("old", read(soh, "lib/a.txt"));
        assertFalse(Files.exists(soh.resolve("lib/new.txt")));
        assertEquals("new", read(home, "lib/a.txt"));

        // After this commit, 101's files, inventory entry and storage are gone, while 102 stays
        // installed.
        cas.commit(null, new HashMap<Path, String>());
        assertEquals("old", read(home, "lib/a.txt"));
        assertFalse(Files.exists(home.resolve("lib/new.txt")));
        assertFalse(Files.exists(home.resolve("inventory/oneoffs/101")));
        assertFalse(Files.exists(home.resolve(".patch_storage/101_0")));
        assertTrue(Files.exists(home.resolve("inventory/oneoffs/102")));
    }

    @Test
    void aPathRemovedByOnePatchAndWrittenByALaterOneReachesTheHome() throws Throwable {
        Path home = dir.resolve("home"), soh = dir.resolve("soh");
        write(home, "lib/a.txt", "old");
        String p1 = write(dir.resolve("p1"), "patch.properties", "id=4001\ncopy=lib/q.txt", "files/lib/q.txt", "q1");
        String p2 = write(dir.resolve("p2"), "patch.properties", "id=4002\ncopy=lib/q.txt", "files/lib/q.txt", "q2");
        CASFileServices cas = TestHomes.shadow(home, soh);
        // The first session installs 4001, which creates lib/q.txt with "q1".
        new PhaseOneExecutor().execute(soh.toString(), patches(p1), new PatchObject[0]);
        cas.commit(null, new HashMap<Path, String>());
        cas.destroy();

        cas = TestHomes.shadow(home, soh);
        // The second session rolls back 4001, which removes lib/q.txt, and applies 4002, which
        // writes it again. The home must keep "q2" rather than lose the file.
        new PhaseOneExecutor().execute(soh.toString(), patches(p2),
                patches(OPatchEnv.getPatchFilemapInfoLoc(home.toString(), "4001")));
        cas.commit(null, new HashMap<Path, String>());
        cas.destroy();
        assertEquals("q2", read(home, "lib/q.txt"));
        assertTrue(Files.exists(home.resolve("inventory/oneoffs/4002")));
        assertFalse(Files.exists(home.resolve("inventory/oneoffs/4001")));

        cas = TestHomes.shadow(home, soh);
        // The third session rolls back 4002 and applies it again in the same session, so it stays
        // installed with its storage and file.
        new PhaseOneExecutor().execute(soh.toString(), patches(p2),
                patches(OPatchEnv.getPatchFilemapInfoLoc(home.toString(), "4002")));
        cas.commit(null, new HashMap<Path, String>());
        assertTrue(Files.exists(home.resolve("inventory/oneoffs/4002/patch.properties")));
        assertTrue(Files.exists(home.resolve(".patch_storage/4002_0")));
        assertEquals("q2", read(home, "lib/q.txt"));
    }

    @Test
    void activeCompositeSubPatchAppliesAllSubPatchesUnderOneKey() throws Throwable {
        Path home = dir.resolve("home"), soh = dir.resolve("soh");
        write(home, "lib/a.txt", "old");
        String s1 = write(dir.resolve("comp/s1"), "patch.properties",
                "id=201\ncomposite=true\nactive=true\ncopy=lib/s1.txt", "files/lib/s1.txt", "one");
        String s2 = write(dir.resolve("comp/s2"), "patch.properties",
                "id=202\ncomposite=true\ncopy=lib/s2.txt", "files/lib/s2.txt", "two");
        TestHomes.shadow(home, soh);

        // s1 is the active sub-patch of the composite, so both sub-patches are applied. Only 201's
        // key is written to the init file.
        new PhaseOneExecutor().execute(soh.toString(), patches(s1, s2), new PatchObject[0]);
        assertEquals("one", read(soh, "lib/s1.txt"));
        assertEquals("two", read(soh, "lib/s2.txt"));
        assertTrue(Files.exists(soh.resolve("inventory/oneoffs/202")));
        assertEquals("201_0_napply\t201\t\n",
                read(Path.of(OPatchEnv.getPrereqResultFileLoc(home.toString())), "napply.key.init.CLI"));
    }

    @Test
    void sparseCopyDropsTheIntermediateVersionAndPointsAtTheWorkingOne() throws Throwable {
        Path home = dir.resolve("home"), soh = dir.resolve("soh");
        // The home's working version of app is v1. The empty prior-ptr-v0 file is a pointer whose
        // name carries a version.
        write(home, "app/v1/lib.txt", "v1", "app/prior-ptr-v0", "");
        String sp1 = write(dir.resolve("sp1"), "patch.properties", "id=301\nsparse.copy=true\n"
                + "application.name=app\napplication.version=v2\ncopy=app/v2/lib.txt", "files/app/v2/lib.txt", "v2");
        String sp2 = write(dir.resolve("sp2"), "patch.properties", "id=302\nsparse.copy=true\n"
                + "application.name=app\napplication.version=v3\ncopy=app/v3/lib.txt", "files/app/v3/lib.txt", "v3");
        CASFileServices cas = TestHomes.shadow(home, soh);
        System.setProperty("OPatch.SPARSE_COPY", "true");
        OPatchEnv.getApplicationWorkingDirectory().put("app", "app/v1");

        // sp1 writes v2 and then sp2 writes v3. With sparse copy on, the intermediate v2 folder is
        // dropped and the pointer is renamed after the working version v1.
        new PhaseOneExecutor().execute(soh.toString(), patches(sp1, sp2), new PatchObject[0]);
        assertEquals("v3", read(soh, "app/v3/lib.txt"));
        assertFalse(Files.exists(soh.resolve("app/v2")));
        assertTrue(Files.exists(soh.resolve("app/prior-ptr-v1")));

        // The commit carries the pointer rename into the home and leaves v1's files as they were.
        cas.commit(null, new HashMap<Path, String>());
        assertTrue(Files.exists(home.resolve("app/prior-ptr-v1")));
        assertFalse(Files.exists(home.resolve("app/prior-ptr-v0")));
        assertEquals("v1", read(home, "app/v1/lib.txt"));
    }

    @Test
    void rollingBackAPatchThatIsNotInstalledFails() throws Throwable {
        Path home = dir.resolve("home"), soh = dir.resolve("soh");
        write(home, "lib/a.txt", "old");
        String p = write(dir.resolve("p"), "patch.properties", "id=401\ncopy=lib/a.txt", "files/lib/a.txt", "new");
        TestHomes.shadow(home, soh);

        // Rollback checks that each patch is installed and fails with a message naming the id.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new PhaseOneExecutor().execute(soh.toString(), new PatchObject[0], patches(p)));
        assertTrue(e.getMessage().contains("401 is not installed"), e.getMessage());
    }
}

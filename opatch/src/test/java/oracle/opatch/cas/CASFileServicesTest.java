/*
 * Tests a content store on a temporary home: building it, laying a shadow home of copies and hard
 * links, opening and closing a patch, pushing the shadow back, recording new files, breaking hard
 * links, and restoring the latest memento. The helpers bootstrap and key set up a fixed home and a
 * patch key. The tests call the store in the order it needs: initialize and build, then create,
 * begin and end, verify, and commit.
 */
package oracle.opatch.cas;

import static oracle.opatch.TestHomes.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.PatchObject;

class CASFileServicesTest {

    @TempDir
    Path home;

    @TempDir
    Path tmp;

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an unopened
     * store.
     */
    private final CASFileServices cas = new CASFileServices();

    @AfterEach
    void clearHome() {
        System.clearProperty("OPatch.ORACLE_HOME");
    }

    /**
     * Keys and values name the same relative path, which is the form that create, end and commit
     * take.
     */
    private static Map<Path, String> map(String... files) {
        Map<Path, String> m = new HashMap<>();
        for (String f : files) {
            m.put(Paths.get(f), f);
        }
        return m;
    }

    private String read(String file) throws Exception {
        return Files.readString(home.resolve(file));
    }

    /**
     * Wraps a patch with id 1 in a key for the "napply" operation.
     */
    private OPatchPatchKey key() throws Exception {
        write(tmp, "p1/patch.properties", "id=1\n");
        return new OPatchPatchKey(new PatchObject(tmp.resolve("p1").toString()), "napply");
    }

    /**
     * Each file's content equals its own path, so a read shows whether the file came from the
     * home. a.txt and c.txt are copied into the shadow, while b.txt and lib/d.txt are hard-linked
     * to the home.
     */
    private Path bootstrap() throws Throwable {
        for (String f : new String[] {"a.txt", "b.txt", "c.txt", "lib/d.txt"}) {
            write(home, f, f);
        }
        cas.initialize(home.toString());
        cas.build();
        Path shadow = tmp.resolve("shadow");
        cas.create(shadow.toString(), map("a.txt", "c.txt"), map("b.txt", "lib/d.txt"));
        return shadow;
    }

    @Test
    void bootstrapAndShadowHome() throws Throwable {
        Path shadow = bootstrap();
        assertTrue(Files.isDirectory(home.resolve(".cas")));
        assertEquals("a.txt", Files.readString(shadow.resolve("a.txt")));
        assertFalse(Files.isSameFile(home.resolve("a.txt"), shadow.resolve("a.txt")));
        assertTrue(Files.isSameFile(home.resolve("lib/d.txt"), shadow.resolve("lib/d.txt")));
        // Cleaning up branch "main" removes the shadow folder, and the test then shows that
        // destroy also removes a shadow laid again.
        cas.cleaupShadowOH("main");
        assertFalse(Files.exists(shadow));
        cas.create(shadow.toString(), map("a.txt"), map());
        cas.destroy();
        assertFalse(Files.exists(shadow));
        cas.cleanup();
        assertFalse(Files.exists(home.resolve(".cas")));

        Path other = tmp.resolve("other");
        // A regular file named .cas where the store folder belongs makes build fail.
        write(other, ".cas", "not a folder");
        cas.initialize(other.toString());
        assertThrows(RuntimeException.class, cas::build);
    }

    @Test
    void patchTransactionAndCommit() throws Throwable {
        Path shadow = bootstrap();
        OPatchPatchKey key = key();
        cas.begin(key);
        write(shadow, "a.txt", "patched");
        write(shadow, "c.txt", "ignored");
        write(shadow, "lib/new.txt", "new");
        // While the patch begun above is still open, verify fails.
        assertThrows(RuntimeException.class, () -> cas.verify(null));
        // Closing the patch records lib/d.txt as removed, so the commit below deletes it from the
        // home.
        cas.end(key, map("lib/d.txt"), true);
        cas.verify(null);
        // Because c.txt is ignored on commit, the home keeps "c.txt" even though the shadow holds
        // "ignored".
        cas.commit(null, map("c.txt"));
        assertEquals("patched", read("a.txt"));
        assertEquals("new", read("lib/new.txt"));
        assertEquals("c.txt", read("c.txt"));
        assertFalse(Files.exists(home.resolve("lib/d.txt")));

        // normalizeOH reports its warnings on standard output, so output is captured here and
        // restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            cas.normalizeOH();
            write(home, "lib/synched.txt", "synched");
            cas.synch(map());
            cas.normalizeOH();
            cas.getWarnings();
        } finally {
            System.setOut(out);
        }
        // lib/new.txt came in through the commit but the store did not know it yet, so the first
        // normalize warns about it. lib/synched.txt is recorded by synch first, so it is never
        // reported.
        assertTrue(buf.toString().contains("1/ New file recorded in the store: lib/new.txt"), buf.toString());
        assertFalse(buf.toString().contains("synched"), buf.toString());

        assertTrue(Files.isSameFile(home.resolve("b.txt"), shadow.resolve("b.txt")));
        // copyOh replaces hard-linked home files with copies that have the same content.
        cas.copyOh();
        assertFalse(Files.isSameFile(home.resolve("b.txt"), shadow.resolve("b.txt")));
        assertEquals("b.txt", read("b.txt"));
    }

    @Test
    void restoreToLatestMemento() throws Throwable {
        bootstrap();
        System.setProperty("OPatch.ORACLE_HOME", home.toString());
        write(home, "a.txt", "changed");
        CASRestore restore = new CASRestore();
        restore.init();
        // With no memento recorded yet, restore leaves the changed a.txt as it is.
        restore.restore();
        assertEquals("changed", read("a.txt"));

        // The rescan records the home, with a.txt reading "changed", as the newest memento, and
        // the next restore returns the home to that state.
        cas.rescan(key());
        write(home, "a.txt", "broken");
        write(home, "lib/extra.txt", "extra");
        restore.init();
        restore.restore();
        assertEquals("changed", read("a.txt"));
        assertFalse(Files.exists(home.resolve("lib/extra.txt")));
        assertEquals("b.txt", read("b.txt"));
    }
}

/*
 * Tests three things: reading patch metadata from patch.properties, expanding an active composite
 * sub-patch to every sub-patch of its composite, and copying a file onto a hard link. Each test
 * writes its files under a JUnit temporary folder, so nothing carries over between tests.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.twophase.NApplyOperator;

class PatchObjectTest {

    @TempDir
    Path dir;

    @Test
    void loadsMetadataAndListsTheFilesTouched() throws IOException {
        // The copy list is split on commas and trimmed, so ", bin/b" becomes "bin/b". The jar line
        // contributes only the jar path before the colon, which gives three touched rows, each
        // prefixed with the home and the separator.
        String location = TestHomes.write(dir.resolve("p"), "patch.properties",
                "id=7\nunique.id=3\ncopy=lib/a.txt, bin/b\njar=lib/x.jar:a/B.class");
        PatchObject patch = new PatchObject(location);
        // The cooked ID joins id and unique.id with an underscore: 7 and 3 give "7_3".
        assertEquals("7_3", patch.getCookedPatchID());
        String[][] rows = patch.toOneOffEntry("/oh").getFilesTouched("/oh");
        assertArrayEquals(new String[][] {{"copy", "/oh" + File.separator + "lib/a.txt"},
                {"copy", "/oh" + File.separator + "bin/b"}, {"jar", "/oh" + File.separator + "lib/x.jar"}}, rows);

        // The temp folder itself has no patch.properties, since that file sits in "p", so the
        // constructor fails with a message naming the folder.
        IOException e = assertThrows(IOException.class, () -> new PatchObject(dir.toString()));
        assertTrue(e.getMessage().contains(dir.toString()));
    }

    @Test
    void activeSubPatchExpandsToAllSubPatchesOfItsComposite() throws IOException {
        PatchObject active = new PatchObject(TestHomes.write(dir.resolve("c/s1"), "patch.properties",
                "id=1\ncomposite=true\nactive=true"));
        PatchObject inactive = new PatchObject(TestHomes.write(dir.resolve("c/s2"), "patch.properties",
                "id=2\ncomposite=true"));
        NApplyOperator apply = new NApplyOperator();

        // The active sub-patch s1 expands to both s1 and s2, and the test expects them in that
        // order.
        PatchObject[] all = apply.buildInputPatchList(active, null);
        assertEquals("1", all[0].getPatchID());
        assertEquals("2", all[1].getPatchID());
        assertEquals(2, all.length);
        // A sub-patch that is not marked active expands to nothing.
        assertEquals(0, apply.buildInputPatchList(inactive, null).length);
    }

    @Test
    void copyOverAHardLinkLeavesTheLinkedFileAlone() throws IOException {
        Path original = Files.writeString(dir.resolve("original"), "old");
        Path link = Files.createLink(dir.resolve("link"), original);
        // copyFile must replace the link path rather than write through it; otherwise "original"
        // would read "new" as well.
        SystemCall.copyFile(Files.writeString(dir.resolve("new"), "new").toFile(), link.toFile());
        assertEquals("new", Files.readString(link));
        assertEquals("old", Files.readString(original));
    }
}

/*
 * Tests the conflict map built among incoming patches, between incoming and installed patches, and
 * among installed patches alone. Patches are written as patch.properties in temporary folders and
 * wrapped as one-off entries with a flag saying whether they sit in the home. Each test then reads
 * bug conflicts, file conflicts and superset or subset links from the map. The tests also check
 * that the build methods change the lists they are given: inactive installed patches are added,
 * and sub-patches are folded into their parents.
 */
package oracle.opatch.conflicttextualinterpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.PatchObject;

class ConflictMapBuilderTest
{
    @TempDir
    Path tmp;

    @BeforeEach
    void emptyHome()
    {
        // A home with no installed patches, so build(pis, pohs) adds no inactive ones.
        System.setProperty("OPatch.ORACLE_HOME", tmp.toString());
    }

    @AfterEach
    void clearHome()
    {
        System.clearProperty("OPatch.ORACLE_HOME");
    }

    /**
     * Writes the properties into dir, reads them as a one-off entry of the home tmp, and wraps
     * that entry with the in-home flag.
     */
    private IPatch patch(Path dir, String props, boolean inOh) throws IOException
    {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("patch.properties"), props);
        return new Patch(new PatchObject(dir.toString()).toOneOffEntry(tmp.toString()), inOh);
    }

    /**
     * Each call gets a fresh folder under tmp prefixed "p", so patches with the same id do not
     * overwrite each other.
     */
    private IPatch patch(String props, boolean inOh) throws IOException
    {
        return patch(Files.createTempDirectory(tmp, "p"), props, inOh);
    }

    /**
     * Returns a mutable list, because build and buildOH add to or remove from the lists passed to
     * them.
     */
    private static List<IPatch> list(IPatch... ps)
    {
        return new ArrayList<IPatch>(List.of(ps));
    }

    /**
     * a and b share bug 2, which gives a bug conflict recorded on both sides. c's bugs {1,2,3}
     * contain a's {1,2}, so c is a superset of a rather than a conflict. a and d both copy
     * lib/a.txt, which gives a file conflict.
     */
    @Test
    void buildFindsBugAndFileConflictsAndSupersets() throws IOException
    {
        IPatch a = patch("id=1\nbugs=1,2\ncopy=lib/a.txt", false);
        IPatch b = patch("id=2\nbugs=2,3", false);
        IPatch c = patch("id=3\nbugs=1,2,3", false);
        IPatch d = patch("id=4\nbugs=9\ncopy=lib/a.txt", false);
        IConflictMap map = ConflictMapBuilder.getInstance().build(list(a, b, c, d));

        assertEquals(List.of("2"), map.getRelations(a).getBugConflicts().get(b));
        assertEquals(List.of("2"), map.getRelations(b).getBugConflicts().get(a));
        assertTrue(map.getRelations(c).getSupersetOf().containsKey(a));
        assertTrue(map.getRelations(a).getSubsetOf().containsKey(c));
        assertFalse(map.getRelations(a).isConflictOf(c));
        assertEquals(List.of("lib/a.txt"), map.getRelations(a).getFileConflicts().get(d));
        assertEquals(List.of("lib/a.txt"), map.getRelations(d).getFileConflicts().get(a));
    }

    @Test
    void buildMatchesJarEntryWithItsJar() throws IOException
    {
        // g's jar entry "lib/x.jar:a/B.class" lies inside the jar that f copies whole. Each side
        // records the conflict in the other patch's form.
        IPatch f = patch("id=5\nbugs=20\ncopy=lib/x.jar", false);
        IPatch g = patch("id=6\nbugs=21\njar=lib/x.jar:a/B.class", false);
        IConflictMap map = ConflictMapBuilder.getInstance().build(list(f, g));

        assertEquals(List.of("lib/x.jar"), map.getRelations(f).getFileConflicts().get(g));
        assertEquals(List.of("lib/x.jar:a/B.class"), map.getRelations(g).getFileConflicts().get(f));
    }

    @Test
    void buildAgainstOHRecordsBothSides() throws IOException
    {
        // q is installed and shares bug 2 with p, so there is a conflict both ways. r covers all
        // of p's bugs {1,2}, so p is a subset of r.
        IPatch p = patch("id=1\nbugs=1,2", false);
        IPatch q = patch("id=2\nbugs=2,3", true);
        IPatch r = patch("id=3\nbugs=1,2,3", true);
        IConflictMap map = ConflictMapBuilder.getInstance().build(list(p), list(q, r));

        assertEquals(List.of("2"), map.getRelations(p).getBugConflicts().get(q));
        assertEquals(List.of("2"), map.getRelations(q).getBugConflicts().get(p));
        assertTrue(map.getRelations(p).getSubsetOf().containsKey(r));
        assertTrue(map.getRelations(r).getSupersetOf().containsKey(p));
    }

    @Test
    void buildAgainstOHIgnoresOverlaidAndSamePatch() throws IOException
    {
        // x overlays 6, so the overlaid patch does not conflict with it. The installed patch with
        // the same id 5 is not a conflict either. other shares bug 2 with x and is reported as a
        // conflict.
        IPatch x = patch("id=5\noverlays=6\nbugs=1,2\ncopy=lib/a.txt", false);
        IPatch overlaid = patch("id=6\nbugs=2,3\ncopy=lib/a.txt", true);
        IPatch same = patch("id=5\nbugs=2,4\ncopy=lib/a.txt", true);
        IPatch other = patch("id=7\nbugs=2,8", true);
        IConflictMap map = ConflictMapBuilder.getInstance().build(list(x), list(overlaid, same, other));

        NPatchRelations rs = map.getRelations(x);
        assertFalse(rs.isConflictOf(overlaid));
        assertFalse(rs.isConflictOf(same));
        assertFalse(map.getRelations(overlaid).isConflictOf(x));
        assertTrue(rs.isConflictOf(other));
    }

    @Test
    void buildAgainstOHRelatesInactiveSubsetPatches() throws IOException
    {
        // Two patches are installed under inventory/oneoffs, but only 100 is passed in. build adds
        // 101 as the second element, and its bugs {1,2} lie within 100's {1,2,3}.
        Path home = tmp.resolve("home");
        Path oneoffs = home.resolve("inventory/oneoffs");
        patch(oneoffs.resolve("100"), "id=100\nbugs=1,2,3", true);
        patch(oneoffs.resolve("101"), "id=101\nbugs=1,2", true);
        System.setProperty("OPatch.ORACLE_HOME", home.toString());

        IPatch s = patch(oneoffs.resolve("100"), "id=100\nbugs=1,2,3", true);
        List<IPatch> pohs = list(s);
        IConflictMap map = ConflictMapBuilder.getInstance().build(list(patch("id=1\nbugs=9", false)), pohs);

        assertEquals(2, pohs.size());
        IPatch t = pohs.get(1);
        assertEquals("101", t.getPatchId());
        assertTrue(map.getRelations(t).getSubsetOf().containsKey(s));
        assertTrue(map.getRelations(s).getSupersetOf().containsKey(t));
    }

    /** Three top-level composites and their sub-patches; only the first n top patches are kept. */
    private List<IPatch> composites(int n) throws IOException
    {
        // Each row holds a top id, its bugs and its sub-patch's bugs. The sub-patch takes the id
        // with "1" appended, names the top as its parent, and copies lib/f<id>.txt. For top 1,
        // bugs 1 plus 2,3 fold to {1,2,3}.
        Path dir = Files.createTempDirectory(tmp, "oh");
        String[][] tops = {{"1", "1", "2,3"}, {"2", "1", "2"}, {"3", "4", "3"}};
        List<IPatch> pohs = new ArrayList<IPatch>();
        for (int i = 0; i < n; i++)
        {
            String id = tops[i][0];
            pohs.add(patch(dir.resolve(id), "id=" + id + "\ncomposite=true\nbugs=" + tops[i][1], true));
            pohs.add(patch(dir.resolve(id).resolve("sub"), "id=" + id + "1\nparent=" + id + "\nbugs=" + tops[i][2]
                + "\ncopy=lib/f" + id + ".txt", true));
        }
        return pohs;
    }

    @Test
    void buildOHFoldsSubPatchesAndRelatesThreeTopPatches() throws IOException
    {
        List<IPatch> pohs = composites(3);
        IPatch p1 = pohs.get(0);
        IPatch p2 = pohs.get(2);
        IPatch p3 = pohs.get(4);
        // buildOH removes the sub-patches from the list and folds their bugs and files into the
        // parents. p1 {1,2,3} covers p2 {1,2}. p1 and p3 {4,3} share bug 3, so they conflict. p2
        // and p3 share no bug.
        IConflictMap map = ConflictMapBuilder.getInstance().buildOH(pohs);

        assertEquals(List.of(p1, p2, p3), pohs);
        assertEquals(List.of("1", "2", "3"), new ArrayList<String>(p1.getBugs()));
        assertTrue(p1.getFiles().contains("lib/f1.txt"));
        assertTrue(map.getRelations(p1).getSupersetOf().containsKey(p2));
        assertTrue(map.getRelations(p2).getSubsetOf().containsKey(p1));
        assertEquals(List.of("3"), map.getRelations(p1).getBugConflicts().get(p3));
        assertEquals(List.of("3"), map.getRelations(p3).getBugConflicts().get(p1));
        assertFalse(map.getRelations(p2).isConflictOf(p3));
    }

    @Test
    void buildOHRelatesTwoTopPatches() throws IOException
    {
        // With only two tops, the folded {1,2,3} still covers {1,2}, which shows that the relation
        // does not depend on a third patch being present.
        List<IPatch> pohs = composites(2);
        IConflictMap map = ConflictMapBuilder.getInstance().buildOH(pohs);

        assertEquals(2, pohs.size());
        assertTrue(map.getRelations(pohs.get(0)).getSupersetOf().containsKey(pohs.get(1)));
        assertTrue(map.getRelations(pohs.get(1)).getSubsetOf().containsKey(pohs.get(0)));
    }

    @Test
    void buildOHIgnoresOverlaidInstalledPatch() throws IOException
    {
        // The installed patches share bug 2, but because 51 overlays 50, neither side records a
        // conflict.
        IPatch base = patch("id=50\nbugs=1,2", true);
        IPatch overlay = patch("id=51\noverlays=50\nbugs=2,3", true);
        IConflictMap map = ConflictMapBuilder.getInstance().buildOH(list(base, overlay));

        assertFalse(map.getRelations(overlay).isConflictOf(base));
        assertFalse(map.getRelations(base).isConflictOf(overlay));
    }
}

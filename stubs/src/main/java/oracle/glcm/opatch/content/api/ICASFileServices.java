// Stand-in for the content-store library, which cannot be had: a small working replacement.
package oracle.glcm.opatch.content.api;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * File operations of the content store on one home. Every Map&lt;Path, String&gt; is keyed by paths
 * relative to the home.
 */
public interface ICASFileServices {

    /**
     * The name of a patch in the store.
     */
    class PatchKey {

        private final String name;

        public PatchKey(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Options of a push.
     */
    class CasApiOpts {

        private boolean syncDeltaOnly;

        /** Push only the files that differ from the home. */
        public CasApiOpts setSyncDeltaOnly() {
            syncDeltaOnly = true;
            return this;
        }

        public boolean isSyncDeltaOnly() {
            return syncDeltaOnly;
        }
    }

    /** Creates the store and records the home's files. */
    void buildCasStore(boolean force) throws IOException;

    /** Fills shadowDir with copies and hard links of home files and binds it to the branch. */
    void createShadowOH(String shadowDir, String branchKey, String tagKey, Map<Path, String> copy,
            Map<Path, String> symlink, Map<Path, String> hardlink) throws IOException;

    /** Deletes the branch's shadow folder and the branch. */
    void destroyShadowOH(String branchKey, boolean force) throws IOException;

    /** Deletes the branch's shadow folder. */
    void cleanupShadowOH(String branchKey) throws IOException;

    /** Opens a patch on the branch. */
    void beginPatchBranch(String branchKey, PatchKey key) throws IOException;

    /** Closes the open patch, keeping the files it removes. */
    void endPatchBranch(PatchKey key, Map<Path, String> remove, boolean endSession) throws IOException;

    /** Fails while a patch is open on the branch (null: on any branch). */
    void verifyCasBranch(String branchKey) throws IOException;

    CasApiOpts getCasApiOpts();

    /** Copies the branch's shadow into the home, then removes the files of the pushed patch (null: all). */
    void pushFromBranch(String branchKey, PatchKey key, Map<Path, String> ignore, CasApiOpts opts)
            throws IOException;

    /** Records the home as the memento of the key. */
    void rescanBuildMemento(PatchKey key) throws IOException;

    /** @return the key of the newest memento, or null */
    PatchKey getLatestPatch(String branchKey) throws IOException;

    /** Makes the home equal to the memento of the key. */
    void restorePatchMemento(PatchKey key, Path home) throws IOException;

    /** @return the home's files that the store does not know */
    Collection<Path> checkNewFiles(Map<Path, String> ignore) throws IOException;

    /** Records the new files in the store, with a warning for each. */
    void normalizeOH(Collection<Path> newFiles, Map<Path, String> ignore) throws IOException;

    /** Replaces hard-linked home files (null: all files) by copies. */
    void copyHardLinkOH(Collection<Path> files, Map<Path, String> ignore) throws IOException;

    /** Records the home's current files as the master record. */
    void syncLatestToMaster(Map<Path, String> ignore) throws IOException;
}

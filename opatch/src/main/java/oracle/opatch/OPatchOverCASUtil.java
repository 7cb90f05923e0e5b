package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import oracle.opatch.twophase.TwoPhaseMatchType;

public class OPatchOverCASUtil {

    /**
     * Reads the patch IDs of the apply side's init record that phase one saved for the current
     * mode (CLI or SDK).
     *
     * @return NONE when there is no such record, SAME when its patch IDs are those of patches,
     *         else DIFFERENT
     */
    public static TwoPhaseMatchType deserializeStatus(String oh, PatchObject[] patches) {
        String postfix = OPatchEnv.isOPatchSDKMode() ? "SDK" : "CLI";
        File record = new File(OPatchEnv.getPrereqResultFileLoc(oh), "napply.key.init." + postfix);
        if (!record.exists()) {
            return TwoPhaseMatchType.NONE;
        }
        Set<String> saved = new HashSet<String>();
        try {
            for (String line : Files.readAllLines(record.toPath())) {
                saved.add(line.split("\t")[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Set<String> given = new HashSet<String>();
        for (PatchObject patch : patches) {
            given.add(patch.getPatchID());
        }
        return saved.equals(given) ? TwoPhaseMatchType.SAME : TwoPhaseMatchType.DIFFERENT;
    }
}

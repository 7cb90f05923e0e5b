/*
 * Runs the first phase of two-phase patching for one Oracle home: rollbacks first, then applies,
 * each through its own operator's run. A fresh exclude set is made for each execute call and the
 * same set is passed to both operators, so both steps share it.
 */
package oracle.opatch.twophase;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

/**
 * This class is responsible to apply or rollback patch at "first phase" of two
 * phase patching
 */

public class PhaseOneExecutor {

    protected Set<Path> excludeList;

    public void execute(String soh, PatchObject[] nApplyPatch, PatchObject[] nRollbackPatch) {
        OLogger.justlog(OLogger.INFO,
                        "ENTERING METHOD: PhaseOneExecutor::execute(String soh, PatchObject[] nApplyPatch, PatchObject[] nRollbackPatch)");
        // Reset on every call, so paths from an earlier execute do not carry over.
        this.excludeList = new HashSet<Path>();
        NRollbackOperator nRollback = new NRollbackOperator();
        OLogger.justlog(OLogger.INFO, "Start to run phase one for rollback patches.");
        // Rollback must run before apply, because both use the same set.
        nRollback.run(soh, nRollbackPatch, this.excludeList);

        OLogger.justlog(OLogger.INFO, "Start to run phase one for apply patches.");
        NApplyOperator nApply = new NApplyOperator();
        nApply.run(soh, nApplyPatch, this.excludeList);

        OLogger.justlog(OLogger.INFO,
                        "EXITING METHOD: PhaseOneExecutor::execute(String soh, PatchObject[] nApplyPatch, PatchObject[] nRollbackPatch)");
    }
}

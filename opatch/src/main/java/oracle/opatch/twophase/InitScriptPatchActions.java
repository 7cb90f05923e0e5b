/*
 * Saves each patch's init script path under kind "init", or "" if that file is missing.
 */
package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

public class InitScriptPatchActions extends PatchActions {

    public InitScriptPatchActions() {
        super("init");
    }

    protected String getAction(PatchObject patch) {
        return getPath(patch.getInitScriptAction());
    }
}

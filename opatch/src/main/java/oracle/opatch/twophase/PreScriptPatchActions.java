/*
 * Resolves each patch's pre-script action to a path through getPath, under the label "pre".
 */
package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

public class PreScriptPatchActions extends PatchActions {

    public PreScriptPatchActions() {
        super("pre");
    }

    protected String getAction(PatchObject patch) {
        return getPath(patch.getPreScriptAction());
    }
}

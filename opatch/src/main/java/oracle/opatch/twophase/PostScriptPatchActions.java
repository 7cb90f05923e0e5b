/*
 * Resolves each patch's post-script action to a path through getPath, under the label "post".
 */
package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

public class PostScriptPatchActions extends PatchActions {

    public PostScriptPatchActions() {
        super("post");
    }

    protected String getAction(PatchObject patch) {
        return getPath(patch.getPostScriptAction());
    }
}

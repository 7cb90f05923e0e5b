/*
 * Resolves each patch's pre-readme action to a path through getPath, under the label "pre.readme".
 */
package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

public class PreReadMePatchActions extends PatchActions {

    public PreReadMePatchActions() {
        super("pre.readme");
    }

    protected String getAction(PatchObject patch) {
        return getPath(patch.getPreReadMeAction());
    }
}

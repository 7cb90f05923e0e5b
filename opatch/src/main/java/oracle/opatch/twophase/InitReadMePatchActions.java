/*
 * Saves each patch's init readme path under kind "init.readme", or "" if that file is missing.
 */
package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

public class InitReadMePatchActions extends PatchActions {

    public InitReadMePatchActions() {
        super("init.readme");
    }

    protected String getAction(PatchObject patch) {
        return getPath(patch.getInitReadMeAction());
    }
}

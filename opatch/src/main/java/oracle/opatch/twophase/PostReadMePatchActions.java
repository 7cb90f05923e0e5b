/*
 * Saves each patch's post readme path under kind "post.readme", or "" if that file is missing.
 */
package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

public class PostReadMePatchActions extends PatchActions {

    public PostReadMePatchActions() {
        super("post.readme");
    }

    protected String getAction(PatchObject patch) {
        return getPath(patch.getPostReadMeAction());
    }
}

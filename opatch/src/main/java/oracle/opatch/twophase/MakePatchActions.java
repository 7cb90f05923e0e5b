/*
 * Saves the make actions of each patch under kind "make", joined by commas in iterator order.
 */
package oracle.opatch.twophase;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.opatch.MakeAction;
import oracle.opatch.PatchObject;

public class MakePatchActions extends PatchActions {

    public MakePatchActions() {
        super("make");
    }

    /**
     * @return the patch's make actions, comma separated
     */
    protected String getAction(PatchObject patch) {
        List<String> makes = new ArrayList<String>();
        ListIterator<MakeAction> iter = patch.getAllIncludedMakeActions();
        while (iter.hasNext()) {
            makes.add(iter.next().toString());
        }
        // With no make actions the join gives "", the value PatchActions uses for none.
        return String.join(",", makes);
    }
}

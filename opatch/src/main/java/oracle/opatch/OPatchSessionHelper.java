/*
 * Merges the make actions of several patches into one array without repeats.
 */
package oracle.opatch;

import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

public class OPatchSessionHelper {

    /**
     * @return every distinct make action of the patches, in order
     */
    public static MakeAction[] getIncludedMakeActions(String oh, PatchObject[] patches) {
        // Keyed by toString, so equal directory, make file and target count once; insertion order
        // is kept, e.g. patches [d1:m:t, d2:m:t] and [d2:m:t, d3:m:t] give d1, d2, d3.
        Map<String, MakeAction> makes = new LinkedHashMap<String, MakeAction>();
        for (PatchObject patch : patches) {
            ListIterator<MakeAction> iter = patch.getAllIncludedMakeActions();
            while (iter.hasNext()) {
                MakeAction make = iter.next();
                makes.putIfAbsent(make.toString(), make);
            }
        }
        return makes.values().toArray(new MakeAction[makes.size()]);
    }
}

package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.List;

/**
 * Relations between top-level composite patches.
 */
public class CompositePatchCategorizer
{
    /**
     * For each pair of psus: superset and subset when the bugs of one contain the other's, else a
     * bug conflict on the shared bugs, if any.
     */
    public static void buildPSURelation(IPatch[] psus, ConflictMap map)
    {
        for (int i = 0; i < psus.length; i++)
        {
            for (int j = i + 1; j < psus.length; j++)
            {
                IPatch a = psus[i];
                IPatch b = psus[j];
                List<String> sameBugs = new ArrayList<String>(a.getBugs());
                sameBugs.retainAll(b.getBugs());

                if (a.getBugs().containsAll(b.getBugs()))
                {
                    map.addSupersetRelation(a, b, sameBugs);
                    map.addSubsetRelation(b, a, sameBugs);
                }
                else if (b.getBugs().containsAll(a.getBugs()))
                {
                    map.addSupersetRelation(b, a, sameBugs);
                    map.addSubsetRelation(a, b, sameBugs);
                }
                else if (!sameBugs.isEmpty())
                {
                    map.addConflictRelation(a, b, true, sameBugs);
                    map.addConflictRelation(b, a, true, sameBugs);
                }
            }
        }
    }
}

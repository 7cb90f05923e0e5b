package oracle.opatch.conflicttextualinterpreter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;

/**
 * The conflict map of the patches installed in the current home.
 */
public class OracleHomeConflictMap
{
    private static String oracleHome = null;
    private static OracleHomeConflictMap instance = null;

    private final Collection<IPatch> pohs;
    private final IConflictMap map;

    private OracleHomeConflictMap(Collection<IPatch> pohs, IConflictMap map)
    {
        this.pohs = pohs;
        this.map = map;
    }

    /**
     * @return the map of the current home, built again when the home changes; null without a home
     *         or without installed patches
     */
    public static OracleHomeConflictMap getInstance()
    {
        String home = OPatchEnv.getOracleHome();
        if (home == null)
            return null;

        if (!home.equals(oracleHome))
        {
            oracleHome = home;
            instance = load(home);
        }
        return instance;
    }

    private static OracleHomeConflictMap load(String home)
    {
        File[] dirs = new File(home, "inventory" + File.separator + "oneoffs").listFiles();
        if (dirs == null)
            return null;

        Arrays.sort(dirs);
        List<IPatch> pohs = new ArrayList<IPatch>();
        for (File dir : dirs)
        {
            if (!new File(dir, "patch.properties").isFile())
                continue;
            try
            {
                pohs.add(new Patch(new PatchObject(dir.getPath()).toOneOffEntry(home), true));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        if (pohs.isEmpty())
            return null;

        IConflictMap map = ConflictMapBuilder.getInstance().buildOH(pohs);
        return new OracleHomeConflictMap(pohs, map);
    }

    /**
     * @return the installed patches that another installed patch is a superset of
     */
    public Collection<IPatch> getSubsetIPatches()
    {
        List<IPatch> subsets = new ArrayList<IPatch>();
        for (IPatch poh : pohs)
        {
            if (!map.getRelations(poh).getSubsetOf().isEmpty())
                subsets.add(poh);
        }
        return subsets;
    }

    /**
     * @return the installed patches that are supersets of p
     */
    public Collection<IPatch> getSupersetPatches(IPatch p)
    {
        return new ArrayList<IPatch>(map.getRelations(p).getSubsetOf().keySet());
    }
}

/*
 * Builds a map of relations among patches (conflict, subset and superset) from the bugs and files
 * each patch declares. A caller invokes one of the build or buildOH methods on the shared
 * instance. Each indexes bugs and files into maps from key to the patches naming it, then walks
 * the candidate patches to compare bug and file sets pairwise and record relations in a
 * ConflictMap. Index maps are kept between calls and rebuilt only when a different patch
 * collection is passed. Library-style files (.a, .o, .class, .jar, .ear, .war) also match entries
 * whose key extends or is extended by their path.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class ConflictMapBuilder implements IConflictMapBuilder
{
    /**
     * Created lazily by getInstance, so every caller shares one builder and its index maps, oldPi
     * and container.
     */
    private static IConflictMapBuilder conflictMapBuilder = null;
    private final int DEFAULT_BUGS_SIZE = 64;
    private final int DEFAULT_FILES_SIZE = 512;
    /**
     * Bug or file key mapped to every patch that lists it. Keys come only from the candidate
     * patches, so patches from the other group can join existing keys but never add new ones.
     */
    private HashMap<String, HashSet<IPatch>> checkBugsMap ;
    private HashMap<String, HashSet<IPatch>> checkFilesMap ;
    /**
     * Keyed by triplet id, each holding the union of patches sharing any bug or file with that
     * triplet's patch, the patch itself included.
     */
    private HashMap<String, HashSet<IPatch>> bugConflictsMap ;
    private HashMap<String, HashSet<IPatch>> fileConflictMap ;
    /**
     * Compared by reference in initConflictMapBuilder to decide whether the indexes must be
     * rebuilt.
     */
    private Collection<IPatch> oldPi;
    /**
     * Set once any container match is recorded and never cleared here, so it stays true for later
     * builds on this instance.
     */
    private boolean container = false;

    public static IConflictMapBuilder getInstance()
    {
        if (conflictMapBuilder == null)
        {
            conflictMapBuilder = new ConflictMapBuilder();
        }

        return conflictMapBuilder;
    }

    private ConflictMapBuilder()
    {
    }

    /**
     * Links a library-style file to indexed keys that extend it or that it extends. For example,
     * with file "lib/x.a" and key "lib/x.a:m.o", the key starts with the file, so patch joins the
     * key's set and the file's own entry is replaced by a copy of that set.
     */
    private void collectContainerFilesMap(String file, IPatch patch)
    {
        // Any other file type takes no part in container matching.
        if (!file.endsWith(".a") && !file.endsWith(".o") &&
            !file.endsWith(".class") && !file.endsWith(".jar") &&
            !file.endsWith(".ear") && !file.endsWith(".war"))
        {
            return;
        }

        // A path without ':' is matched only against keys that contain ':', so two plain paths
        // never match as prefixes.
        boolean copyActionFile = false;
        if (!file.contains(":"))
        copyActionFile = true;

        Set<Entry<String,HashSet<IPatch>>> filesSet = checkFilesMap.entrySet() ;
        Iterator<Entry<String,HashSet<IPatch>>> filesIter = filesSet.iterator();
        String  newFile = "";
        boolean copyOnly = false;
        HashMap<String, HashSet<IPatch>> temp = new HashMap<String, HashSet<IPatch>>() ;
        while (filesIter.hasNext())
        {
            Entry<String,HashSet<IPatch>> fileEntry = filesIter.next();
            String key = fileEntry.getKey();
            if (copyActionFile)
            {
                if (!key.contains(":"))
                    copyOnly = true;
            }
            if (!copyOnly)
            {
                // File extends key, so the prefix cut equals key and patch joins the key's set.
                if (((file.length() != key.length()) && file.startsWith(key)))
                {
                    newFile = file.substring(0, key.length());
                    container = true;
                    checkFilesMap.get(newFile).add(patch);
                    // Only the first matching key's set is kept for file; temp never holds any key
                    // but file.
                    if (!temp.containsKey(file))
                    {
                        HashSet<IPatch> tempPatchIds = new HashSet<IPatch>() ;

                        for (IPatch tmp : checkFilesMap.get(newFile))
                        {
                            tempPatchIds.add(tmp);
                        }
                        temp.put(file, tempPatchIds);
                    }
                }
                else if ((file.length() != key.length()) && key.startsWith(file))
                {
                    newFile = key;
                    container = true;
                    checkFilesMap.get(newFile).add(patch);
                    if (!temp.containsKey(file))
                    {
                        HashSet<IPatch> tempPatchIds = new HashSet<IPatch>() ;

                        for (IPatch tmp : checkFilesMap.get(newFile))
                        {
                            tempPatchIds.add(tmp);
                        }
                        temp.put(file, tempPatchIds);
                    }
                }
            }
            copyOnly = false;
        }

        // temp has at most one entry, so this stores one copy under file, replacing any earlier
        // set for that file.
        Set<Entry<String,HashSet<IPatch>>> tempSet = temp.entrySet();
        Iterator<Entry<String,HashSet<IPatch>>> tIter = tempSet.iterator();
        while (tIter.hasNext())
        {
            Entry<String,HashSet<IPatch>> tEntry = tIter.next();
            String key = tEntry.getKey();
            HashSet<IPatch> addPatchIds = new HashSet<IPatch>() ;
            for (IPatch t : temp.get(key))
            {
                addPatchIds.add(t);
            }
            checkFilesMap.put(file, addPatchIds);
        }
    }

    /**
     * Indexes bugs and files of the given patches. With fromOH false new keys are created. With
     * fromOH true patches only join keys already indexed, apart from container matching.
     */
    private void collectBugsAndFilesMap(Collection<IPatch> pis, boolean fromOH)
    {

        for (IPatch patch : pis)
        {
            Collection<String> bugs = patch.getBugs();
            Collection<String> files = patch.getFiles();

            for (String bug : bugs)
            {
                if (fromOH && checkBugsMap.containsKey(bug))
                {
                    checkBugsMap.get(bug).add(patch);
                }
                else if (!fromOH)
                {
                    if (checkBugsMap.containsKey(bug))
                    {
                        checkBugsMap.get(bug).add(patch);
                    }
                    else
                    {
                        HashSet<IPatch> belongPatchIds = new HashSet<IPatch>() ;
                        belongPatchIds.add(patch) ;
                        checkBugsMap.put(bug, belongPatchIds);
                    }
                }
            }

            for (String file : files)
            {
                if (fromOH)
                {
                    if (checkFilesMap.containsKey(file))
                    {
                        checkFilesMap.get(file).add(patch);
                    }
                        collectContainerFilesMap(file, patch);
                }
                else if (!fromOH)
                {
                    if (checkFilesMap.containsKey(file))
                    {
                        checkFilesMap.get(file).add(patch);
                    }
                    // Runs before the key is created so a container match can seed the file's
                    // entry; the later check then skips creating a one-patch set.
                    collectContainerFilesMap(file, patch);
                    if (!checkFilesMap.containsKey(file))
                    {
                        HashSet<IPatch> belongPatchIds = new HashSet<IPatch>() ;
                        belongPatchIds.add(patch) ;
                        checkFilesMap.put(file, belongPatchIds);
                    }
                }
            }

        }
    }

    /**
     * Pre-sizes maps at 64 bug slots and 512 file slots per patch; three patches give capacities
     * 192 and 1536. The same collection object reuses the indexes as they are, so changes made to
     * its contents since are not re-read.
     */
    private void initConflictMapBuilder(Collection<IPatch> pis)
    {
        if (oldPi == null)
        {
            checkBugsMap = new HashMap<String, HashSet<IPatch>> (pis.size() * DEFAULT_BUGS_SIZE);
            checkFilesMap = new HashMap<String, HashSet<IPatch>> (pis.size() * DEFAULT_FILES_SIZE) ;
            bugConflictsMap = new HashMap<String, HashSet<IPatch>> (pis.size());
            fileConflictMap = new HashMap<String, HashSet<IPatch>> (pis.size());
            collectBugsAndFilesMap(pis, false);
        }
        else if (oldPi != pis)
        {
            // Relation maps are cleared too, or unions from the previous set would leak into this
            // build.
            checkBugsMap.clear();
            checkFilesMap.clear();
            bugConflictsMap.clear();
            fileConflictMap.clear();
            collectBugsAndFilesMap(pis, false);
        }
        oldPi = pis;
    }

    /**
     * True when pi overlays pc, when a composite pi is overlaid by pc, or when both carry the same
     * patch id.
     */
    private boolean canIgnoreConflict(IPatch pi, IPatch pc)
    {
        boolean ignore = pi.getOverlaysID().contains(pc.getPatchId());
        if (!ignore && pi.isComposite())
            ignore = pc.getOverlaysID().contains(pi.getPatchId());

        /*
         * may conflict with myself
         */
		 if (!ignore && pi.getPatchId().equals(pc.getPatchId()))
		     ignore = true;
        return ignore;
    }

    /**
     * Relies on every bug of pis being indexed by initConflictMapBuilder with this same
     * collection; otherwise the lookup returns null.
     */
    private void buildBugsConflict(Collection<IPatch> pis, ConflictMap conflictMap, boolean inter)
    {
        for (IPatch pi : pis)
        {
            String tripletId = pi.getTripletId();
            Collection<String>  bugs = pi.getBugs();
            for (String bug : bugs)
            {
                HashSet<IPatch> conflictPatches = checkBugsMap.get(bug);
                // More than one patch on a bug means at least one other patch shares it.
                if (conflictPatches.size() > 1)
                {
                    if (bugConflictsMap.containsKey(tripletId))
                    {
                        bugConflictsMap.get(tripletId).addAll(conflictPatches);
                    }
                    else
                    {
                        bugConflictsMap.put(tripletId, new HashSet<IPatch>(checkBugsMap.get(bug)));
                    }
                }
            }
            if (bugConflictsMap.containsKey(tripletId))
            {
                HashSet<IPatch> conflictPatches = bugConflictsMap.get(tripletId);
                for (IPatch conflictPatch : conflictPatches)
                {
                    // Skips the patch itself, pairs of composites, and the same patch id already
                    // present in the other group.
                    if (conflictPatch == pi
                        || ( pi.isComposite() && ( conflictPatch.isComposite() ))
                        || ( conflictPatch.isInOh() && conflictPatch.getPatchId().equals( pi.getPatchId()))
                        )
                        continue;

                    Set<String> sameBugs = new HashSet<String>(pi.getBugs());
                    sameBugs.retainAll(conflictPatch.getBugs());
                    int piLen = pi.getBugs().size();
                    int pcLen = conflictPatch.getBugs().size();
                    // Shared bugs that are a proper part of both sets make a conflict: {A,B}
                    // against {B,C} shares {B}, 1<2 and 1<2. Otherwise the larger set is the
                    // superset: {A,B,C} against {A,B} shares 2, not less than 2. Equal sets, such
                    // as {A,B} against {A,B}, record nothing.
                    int prLen = sameBugs.size();

                    /*
                     * 1. sameBugs > 0
                     * 2. sameBugs < piLen bugs of pi
                     * 3. sameBugs < pcLen bugs of pc
                     */
                    if ((prLen > 0) && (prLen < piLen) && (prLen < pcLen))
                    {
                        // An existing generic relation, recorded earlier in conflictMap, takes
                        // precedence over a bug conflict.
                        NPatchRelations rs = conflictMap.getRelations(pi);
                        if (rs.isGenericRelation(conflictPatch))
                            continue;

                        ArrayList<String> sameBugsArr = new ArrayList<String>(sameBugs);
                        conflictMap.addConflictRelation(pi, conflictPatch, true, sameBugsArr);
                        // Other-group patches are never walked as pi, so their side of the
                        // relation is added here, mirrored.
                        if (conflictPatch.isInOh())
                            conflictMap.addConflictRelation(conflictPatch, pi, true, sameBugsArr);
                    }
                    else if (prLen > 0)
                    {
                        ArrayList<String> sameBugsArr = new ArrayList<String>(sameBugs);

                        if (piLen > pcLen)
                        {
                            conflictMap.addSupersetRelation(pi, conflictPatch, sameBugsArr);
                            if (conflictPatch.isInOh())
                                conflictMap.addSubsetRelation(conflictPatch, pi, sameBugsArr);
                        }
                        else if (piLen < pcLen)
                        {
                            conflictMap.addSubsetRelation(pi, conflictPatch, sameBugsArr);
                            if (conflictPatch.isInOh())
                                conflictMap.addSupersetRelation(conflictPatch, pi, sameBugsArr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any one shared file makes a conflict; no subset or superset is derived from files.
     */
    private void buildFilesConflict(Collection<IPatch> pis, ConflictMap conflictMap, boolean inter)
    {

        for (IPatch pi : pis)
        {
            String tripletId = pi.getTripletId();
            Collection<String>  files = pi.getFiles();
            for (String file : files)
            {
                HashSet<IPatch> conflictPatches = checkFilesMap.get(file);
                if (conflictPatches.size() > 1)
                {
                    if (fileConflictMap.containsKey(tripletId))
                    {
                        fileConflictMap.get(tripletId).addAll(conflictPatches);
                    }
                    else
                    {
                        fileConflictMap.put(tripletId, new HashSet<IPatch>(checkFilesMap.get(file)));
                    }
                }
            }
            if (fileConflictMap.containsKey(tripletId))
            {
                HashSet<IPatch> conflictPatches = fileConflictMap.get(tripletId);
                for (IPatch conflictPatch : conflictPatches)
                {
                    if (conflictPatch == pi
                        || ( pi.isComposite() && ( conflictPatch.isComposite() ) ) )
                        continue;

                    Set<String> sameFiles = new HashSet<String>(pi.getFiles());
                    sameFiles.retainAll(conflictPatch.getFiles());
                    // Adds files whose index set holds both patches through container matching. A
                    // .o or .class entry counts only when a file of the other patch is a strict
                    // prefix of it, for example "lib/x.a" against "lib/x.a:m.o".
                    if (container)
                    {
                        Set<String> myFiles = pi.getFiles();
                        for (String myFile : myFiles)
                        {
                            Set<IPatch> myPatches = checkFilesMap.get(myFile);
                            if (myPatches.contains(pi) && myPatches.contains(conflictPatch))
                            {
                                if (!myFile.endsWith(".o") && !myFile.endsWith(".class"))
                                {
                                    sameFiles.add(myFile);
                                }
                                else
                                {
                                    for (String conflictfile : conflictPatch.getFiles())
                                    {
                                        if ((conflictfile.length() != myFile.length()) && myFile.startsWith(conflictfile))
                                            sameFiles.add(myFile);
                                    }
                                }
                            }
                        }
                    }

                    int prLen = sameFiles.size();

                    if (prLen > 0)
                    {
                        NPatchRelations rs = conflictMap.getRelations(pi);
                        // A pair already linked by a bug conflict or a generic relation gets no
                        // second file conflict.
                        if (rs.isGenericRelation(conflictPatch) || rs.isConflictOf(conflictPatch))
                            continue;

                        ArrayList<String> sameFilesArr = new ArrayList<String>(sameFiles);

                        conflictMap.addConflictRelation(pi, conflictPatch, false, sameFilesArr);
                        if (conflictPatch.isInOh())
                            conflictMap.addConflictRelation(conflictPatch, pi, false, sameFilesArr);
                    }
                }
            }
        }
    }

    public IConflictMap build(String mapFile)
    {
        return null;
    }

    public void generate(String mapFile, IConflictMap map)
    {
    }

    /**
     * Compares candidate patches with each other only; the empty list given as the other group
     * means nothing is weighed against installed patches.
     */
    public IConflictMap build(Collection<IPatch> pis)
    {

        ConflictMap conflictMap = new ConflictMap(pis);
        initConflictMapBuilder(pis);

        ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil() ;
        // Runs before the bug and file passes, so relations it records in conflictMap are seen by
        // their generic-relation checks.
        builderUtil.selectBetterPatchAgainstOH(pis, new ArrayList<IPatch>(), conflictMap);
        builderUtil = null;

        buildBugsConflict(pis, conflictMap, false);
        buildFilesConflict(pis, conflictMap, false);

        conflictMap.collectRelationsToTopLevelPSU();
        conflictMap.setPohExist(false);
        return conflictMap;
    }

    /**
     * Adds a rebuilt patch for each subset entry of the shared map to pohs, so the caller's
     * collection grows.
     */
    public IConflictMap build(Collection<IPatch> pis, Collection<IPatch> pohs)
    {
        OracleHomeConflictMap instance = OracleHomeConflictMap.getInstance();
        Map<IPatch, Collection<IPatch>> inactivePatchesMap = new HashMap<IPatch, Collection<IPatch>> () ;

        if (instance != null)
        {
            for (IPatch inactivePatch : instance.getSubsetIPatches())
            {
                IPatch patch = new Patch(inactivePatch.getOneOffEntry(), true);
                inactivePatchesMap.put( patch, instance.getSupersetPatches(inactivePatch));
                pohs.add(patch);
            }
        }

        ConflictMap conflictMap = new ConflictMap(pis, pohs);
        initConflictMapBuilder(pis);
        // Indexed after the candidates so these patches join only keys the candidates already
        // hold.
        collectBugsAndFilesMap(pohs, true);

        ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil() ;
        builderUtil.selectBetterPatchAgainstOH(pis, pohs, conflictMap);
        builderUtil = null;

        buildBugsConflict(pis, conflictMap, true);
        buildFilesConflict(pis, conflictMap, true);
        // Runs last and links rebuilt patches to pohs entries by patch id, which may include
        // entries added above.
        buildInactiveRelations(inactivePatchesMap, pohs, conflictMap);

        conflictMap.collectRelationsToTopLevelPSU();
        conflictMap.setPohExist(true);
        return conflictMap;
    }

    /**
     * Folds sub-patches into their top-level PSU by appending their bugs and files to the PSU's
     * own collections. It then drops the sub-patches from pohs, so only PSUs and standalone
     * patches are compared.
     */
    public IConflictMap buildOH(Collection<IPatch> pohs)
    {
        ArrayList<IPatch> psus = new ArrayList<IPatch> () ;

        ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil() ;
        HashMap<String,IPatch>  pohMap = new HashMap<String,IPatch>(pohs.size());

        builderUtil.addSubPatchToPSU(pohs, pohMap) ;
        builderUtil.buildOverlayAndPrereqRelation(pohs, pohMap);

        Collection<IPatch>  subPatchList = new ArrayList<IPatch> () ;

        for (IPatch poh : pohs)
        {
            if (poh.isTopLevelPSU())
            {
                psus.add(poh);
                for (IPatch subPatch : poh.getSubPatches())
                {
                    poh.getBugs().addAll(subPatch.getBugs());
                    poh.getFiles().addAll(subPatch.getFiles());
                    subPatchList.add(subPatch);
                }
            }
        }

        // Removes sub-patches from the caller's collection itself.
        pohs.removeAll(subPatchList);
        ConflictMap conflictMap = new ConflictMap(pohs);

        initConflictMapBuilder(pohs);

        buildBugsConflict(pohs, conflictMap, false);
        buildFilesConflict(pohs, conflictMap, false);

        if (psus.size() >= 2)
        {
            IPatch[] psusArray = new IPatch[2];
            // With more than two PSUs toArray returns a new, larger array, so all of them are
            // passed.
            psusArray = psus.toArray(psusArray);
            CompositePatchCategorizer.buildPSURelation(psusArray, conflictMap);
        }

        return conflictMap;
    }

    /**
     * Adds subset and superset links with empty evidence lists, since these relations come from
     * the shared map rather than from shared bugs or files.
     */
    private void buildInactiveRelations(Map<IPatch, Collection<IPatch>> inactivePatchesMap,Collection<IPatch> pohs,ConflictMap conflictMap)
    {

        for (IPatch inactivePatch : inactivePatchesMap.keySet())
        {
            for (IPatch supersetPatch : inactivePatchesMap.get(inactivePatch))
            {
                for(IPatch poh : pohs)
                {
                    if(poh.getPatchId().equals(supersetPatch.getPatchId()))
                    {
                        conflictMap.addSubsetRelation(inactivePatch, poh, new ArrayList<String> ());
                        conflictMap.addSupersetRelation(poh, inactivePatch, new ArrayList<String> ());
                    }
                }
            }
        }

    }
}

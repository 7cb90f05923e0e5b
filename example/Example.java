/*
 * Resolves the home to a real path, builds its CAS store, and creates a shadow home beside it from
 * a map of every regular file outside .cas, each keyed and valued by its relative path. The patch
 * then runs phase one against the shadow and its phase-one status is checked for the home. After
 * that the store commits and rescans under the patch's napply key, and the program prints facts
 * about the environment.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import oracle.opatch.PatchObject;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.opatchutil.checkPhaseOneStatus;
import oracle.opatch.ops.EnvInfo;
import oracle.opatch.twophase.PhaseOneExecutor;

/**
 * Applies one patch to a home in two phases: phase one in a shadow home of hard links, then the
 * commit into the home. Usage: java -cp <built jars> example/Example.java <home> <patch folder>
 */
public class Example {

    public static void main(String[] args) throws Throwable {
        // toRealPath fails on a missing home and resolves symbolic links, so the walk and
        // relativize below share one prefix.
        String home = Paths.get(args[0]).toRealPath().toString();
        String shadow = home + ".shadow";
        // OPatchEnv.getOracleHome reads this property before the ORACLE_HOME variable.
        System.setProperty("OPatch.ORACLE_HOME", home);

        CASFileServices cas = new CASFileServices();
        cas.initialize(home);
        cas.build();
        Map<Path, String> hardlink = new HashMap<Path, String>();
        try (Stream<Path> files = Files.walk(Paths.get(home))) {
            // For home /u01/oh, /u01/oh/bin/x becomes bin/x; Path.startsWith compares whole name
            // elements, so .cas/... is dropped but .cas2/... is kept.
            files.filter(Files::isRegularFile).map(Paths.get(home)::relativize)
                    .filter(p -> !p.startsWith(".cas")).forEach(p -> hardlink.put(p, p.toString()));
        }
        cas.create(shadow, new HashMap<Path, String>(), hardlink);

        PatchObject patch = new PatchObject(args[1]);
        new PhaseOneExecutor().execute(shadow, new PatchObject[] {patch}, new PatchObject[0]);
        checkPhaseOneStatus.checkPhaseOneStatus(home, new String[] {args[1]});
        cas.commit(null, new HashMap<Path, String>());
        cas.rescan(new OPatchPatchKey(patch, "napply"));

        EnvInfo info = new EnvInfo();
        System.out.println("Patch " + patch.getPatchID() + " applied to " + home);
        System.out.println("Model code: " + info.getModelCode());
        System.out.println("Exec mode: " + info.getExecMode());
        System.out.println("OUI exists: " + info.isOUIExists());
        if (info.isOUIExists()) {
            System.out.println("OUI version: " + info.getOUIVersion());
        }
        System.out.println("CAS jar exists: " + info.isCASJarExists());
    }
}

package oracle.opatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import oracle.opatch.cas.CASFileServices;

/**
 * Writes homes and patch folders for the tests, and lays shadow homes as the tool does.
 */
public class TestHomes {

    /**
     * Writes files given as path, content pairs under dir.
     */
    public static String write(Path dir, String... pathsAndContents) throws IOException {
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = dir.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
        }
        return dir.toString();
    }

    /**
     * Sets home as the Oracle home, builds its store and lays soh as hard links to its files.
     */
    public static CASFileServices shadow(Path home, Path soh) throws Throwable {
        System.setProperty("OPatch.ORACLE_HOME", home.toString());
        CASFileServices cas = new CASFileServices();
        cas.initialize(home.toString());
        cas.build();
        Map<Path, String> hardlink = new HashMap<Path, String>();
        try (Stream<Path> files = Files.walk(home)) {
            files.filter(Files::isRegularFile).map(home::relativize).filter(p -> !p.startsWith(".cas"))
                    .forEach(p -> hardlink.put(p, p.toString()));
        }
        cas.create(soh.toString(), new HashMap<Path, String>(), hardlink);
        return cas;
    }

    public static String read(Path dir, String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }
}

// Stand-in for the content-store library, which cannot be had: a small working replacement.
package oracle.glcm.opatch.content.lib;

import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.glcm.opatch.content.api.CASOracleHome;
import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.errors.FileWriteException;

/**
 * The store of one home, under {@code <home>/<storeName>}: blobs in {@code objects/<sha>}, records
 * ({@code sha TAB path} lines) in {@code master} and {@code mementos/<key>}, branch state in
 * {@code branches/<branch>/}.
 */
class StoreFileServices implements ICASFileServices {

    private final Path home;
    private final Path store;
    private final String storeName;

    StoreFileServices(CASOracleHome oh) {
        home = Paths.get(oh.getPath());
        storeName = oh.getStoreName();
        store = home.resolve(storeName);
    }

    @Override
    public void buildCasStore(boolean force) throws IOException {
        try {
            Files.createDirectories(store.resolve("objects"));
        } catch (IOException e) {
            throw new FileWriteException("Cannot create the store " + store, e);
        }
        writeRecord(store.resolve("master"), record(home, null));
    }

    @Override
    public void createShadowOH(String shadowDir, String branchKey, String tagKey, Map<Path, String> copy,
            Map<Path, String> symlink, Map<Path, String> hardlink) throws IOException {
        Path branch = branch(branchKey);
        Path shadow = Paths.get(shadowDir).toAbsolutePath();
        Files.createDirectories(shadow);
        for (Path rel : keys(copy)) {
            Path target = shadow.resolve(rel);
            Files.createDirectories(target.getParent());
            Files.copy(home.resolve(rel), target, REPLACE_EXISTING, COPY_ATTRIBUTES);
        }
        for (Path rel : keys(hardlink)) {
            Path target = shadow.resolve(rel);
            Files.createDirectories(target.getParent());
            Files.deleteIfExists(target);
            Files.createLink(target, home.resolve(rel));
        }
        Files.createDirectories(branch);
        Files.writeString(branch.resolve("shadow"), shadow.toString());
    }

    @Override
    public void destroyShadowOH(String branchKey, boolean force) throws IOException {
        deleteRecursive(shadowOf(branchKey));
        deleteRecursive(branch(branchKey));
    }

    @Override
    public void cleanupShadowOH(String branchKey) throws IOException {
        deleteRecursive(shadowOf(branchKey));
    }

    @Override
    public void beginPatchBranch(String branchKey, PatchKey key) throws IOException {
        shadowOf(branchKey);
        Path open = branch(branchKey).resolve("open");
        if (Files.exists(open)) {
            throw new IOException("Patch " + Files.readString(open) + " is already open on branch " + branchKey);
        }
        Files.writeString(open, key.toString());
    }

    @Override
    public void endPatchBranch(PatchKey key, Map<Path, String> remove, boolean endSession) throws IOException {
        for (Path branch : branches()) {
            Path open = branch.resolve("open");
            if (Files.exists(open) && Files.readString(open).equals(key.toString())) {
                Path patches = Files.createDirectories(branch.resolve("patches"));
                Files.write(patches.resolve(key.toString()),
                        keys(remove).stream().map(Path::toString).collect(Collectors.toList()));
                Files.writeString(branch.resolve("ended"), key + "\n", StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                Files.delete(open);
                return;
            }
        }
        throw new IOException("No branch has patch " + key + " open");
    }

    @Override
    public void verifyCasBranch(String branchKey) throws IOException {
        for (Path branch : branchKey == null ? branches() : List.of(branch(branchKey))) {
            Path open = branch.resolve("open");
            if (Files.exists(open)) {
                throw new IOException("Patch " + Files.readString(open) + " is open on branch " + branch.getFileName());
            }
        }
    }

    @Override
    public CasApiOpts getCasApiOpts() {
        return new CasApiOpts();
    }

    @Override
    public void pushFromBranch(String branchKey, PatchKey key, Map<Path, String> ignore, CasApiOpts opts)
            throws IOException {
        Path shadow = shadowOf(branchKey);
        for (Path rel : files(shadow)) {
            Path src = shadow.resolve(rel);
            Path dst = home.resolve(rel);
            if (keys(ignore).contains(rel) || opts.isSyncDeltaOnly() && Files.exists(dst)
                    && (Files.isSameFile(src, dst) || Files.mismatch(src, dst) == -1)) {
                continue;
            }
            Files.createDirectories(dst.getParent());
            Files.copy(src, dst, REPLACE_EXISTING, COPY_ATTRIBUTES);
        }
        Path branch = branch(branchKey);
        Path endedFile = branch.resolve("ended");
        List<String> ended = readLines(endedFile);
        for (String k : key == null ? new ArrayList<String>(ended) : List.of(key.toString())) {
            Path patch = branch.resolve("patches").resolve(k);
            for (String rel : readLines(patch)) {
                Path inShadow = shadow.resolve(rel);
                Path inHome = home.resolve(rel);
                // a later patch of the session wrote the path again: the copy above brought it in
                if (Files.exists(inShadow, LinkOption.NOFOLLOW_LINKS)
                        && !(Files.exists(inHome) && Files.isSameFile(inShadow, inHome))) {
                    continue;
                }
                deleteRecursive(inHome);
            }
            Files.deleteIfExists(patch);
            ended.remove(k);
        }
        Files.write(endedFile, ended);
    }

    @Override
    public void rescanBuildMemento(PatchKey key) throws IOException {
        requireStore();
        Path mementos = store.resolve("mementos");
        Files.createDirectories(mementos);
        writeRecord(mementos.resolve(key.toString()), record(home, null));
        Path orderFile = store.resolve("mementos.order");
        List<String> order = readLines(orderFile);
        order.remove(key.toString());
        order.add(key.toString());
        Files.write(orderFile, order);
    }

    @Override
    public PatchKey getLatestPatch(String branchKey) throws IOException {
        requireStore();
        List<String> order = readLines(store.resolve("mementos.order"));
        return order.isEmpty() ? null : new PatchKey(order.get(order.size() - 1));
    }

    @Override
    public void restorePatchMemento(PatchKey key, Path oh) throws IOException {
        Map<String, String> memento = readRecord(store.resolve("mementos").resolve(key.toString()));
        for (Path rel : files(oh)) {
            if (!memento.containsKey(rel.toString())) {
                Files.delete(oh.resolve(rel));
            }
        }
        for (Map.Entry<String, String> e : memento.entrySet()) {
            Path file = oh.resolve(e.getKey());
            if (!Files.isRegularFile(file) || !sha256(file).equals(e.getValue())) {
                Files.createDirectories(file.getParent());
                Files.copy(store.resolve("objects").resolve(e.getValue()), file, REPLACE_EXISTING);
            }
        }
    }

    @Override
    public Collection<Path> checkNewFiles(Map<Path, String> ignore) throws IOException {
        Set<String> known = readRecord(store.resolve("master")).keySet();
        List<Path> newFiles = new ArrayList<Path>();
        for (Path rel : files(home)) {
            if (!known.contains(rel.toString()) && !keys(ignore).contains(rel)) {
                newFiles.add(rel);
            }
        }
        return newFiles;
    }

    @Override
    public void normalizeOH(Collection<Path> newFiles, Map<Path, String> ignore) throws IOException {
        Path masterFile = store.resolve("master");
        Map<String, String> master = readRecord(masterFile);
        for (Path rel : newFiles) {
            if (!keys(ignore).contains(rel)) {
                master.put(rel.toString(), storeBlob(home.resolve(rel)));
                CASServices.addWarning("New file recorded in the store: " + rel);
            }
        }
        writeRecord(masterFile, master);
    }

    @Override
    public void copyHardLinkOH(Collection<Path> files, Map<Path, String> ignore) throws IOException {
        for (Path rel : files == null ? files(home) : files) {
            Path file = home.resolve(rel);
            if (keys(ignore).contains(rel) || !Files.isRegularFile(file)
                    || (Integer) Files.getAttribute(file, "unix:nlink") < 2) {
                continue;
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".cascopy");
            Files.copy(file, tmp, COPY_ATTRIBUTES);
            Files.move(tmp, file, REPLACE_EXISTING);
        }
    }

    @Override
    public void syncLatestToMaster(Map<Path, String> ignore) throws IOException {
        requireStore();
        writeRecord(store.resolve("master"), record(home, ignore));
    }

    /** Deletes a file or a folder with its contents; a missing path is fine. */
    static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    private void requireStore() throws IOException {
        if (!Files.isDirectory(store)) {
            throw new IOException("No content store at " + store);
        }
    }

    private Path branch(String branchKey) throws IOException {
        requireStore();
        return store.resolve("branches").resolve(branchKey);
    }

    private List<Path> branches() throws IOException {
        requireStore();
        Path dir = store.resolve("branches");
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.collect(Collectors.toList());
        }
    }

    private Path shadowOf(String branchKey) throws IOException {
        Path file = branch(branchKey).resolve("shadow");
        if (!Files.exists(file)) {
            throw new IOException("Branch " + branchKey + " has no shadow home");
        }
        return Paths.get(Files.readString(file));
    }

    private static Set<Path> keys(Map<Path, String> map) {
        return map == null ? Collections.<Path>emptySet() : map.keySet();
    }

    private static List<String> readLines(Path file) throws IOException {
        return Files.exists(file) ? new ArrayList<String>(Files.readAllLines(file)) : new ArrayList<String>();
    }

    /** @return the regular files under root, relative to it, leaving out the store */
    private List<Path> files(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(root::relativize)
                    .filter(rel -> !rel.getName(0).toString().equals(storeName)).sorted()
                    .collect(Collectors.toList());
        }
    }

    /** Stores the blobs of root's files and returns the record path -> sha. */
    private Map<String, String> record(Path root, Map<Path, String> ignore) throws IOException {
        Map<String, String> record = new TreeMap<String, String>();
        for (Path rel : files(root)) {
            if (!keys(ignore).contains(rel)) {
                record.put(rel.toString(), storeBlob(root.resolve(rel)));
            }
        }
        return record;
    }

    private String storeBlob(Path file) throws IOException {
        String sha = sha256(file);
        Path blob = store.resolve("objects").resolve(sha);
        if (!Files.exists(blob)) {
            try {
                Files.copy(file, blob);
            } catch (IOException e) {
                throw new FileWriteException("Cannot write " + blob, e);
            }
        }
        return sha;
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> readRecord(Path file) throws IOException {
        Map<String, String> record = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.split("\t", 2);
            record.put(parts[1], parts[0]);
        }
        return record;
    }

    private static void writeRecord(Path file, Map<String, String> record) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : record.entrySet()) {
            lines.add(e.getValue() + "\t" + e.getKey());
        }
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            throw new FileWriteException("Cannot write " + file, e);
        }
    }
}

/*
 * Answers every query about a patch from its patch.properties: flags, IDs, application name and
 * version, and the lists that become copy, jar and make actions. The six script and readme actions
 * are built in the constructor from fixed paths under custom/scripts, and setters can replace
 * them. The pre-customized action lays out a sparse-copy application's new version folder in the
 * shadow home from the working directory recorded in OPatchEnv. Neither customized action reports
 * files to remove.
 */
package oracle.opatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * A patch loaded from its folder. The metadata is the folder's patch.properties; lists are comma
 * separated and a missing key is empty or false.
 */
public class PatchObject {

    private final String location;
    /**
     * Loaded once in the constructor and never reloaded, so later edits to patch.properties are
     * not seen.
     */
    private final Properties metadata = new Properties();

    private InitScriptAction initScriptAction;
    private InitReadMeAction initReadMeAction;
    private PreScriptAction preScriptAction;
    private PreReadMeAction preReadMeAction;
    private PostScriptAction postScriptAction;
    private PostReadMeAction postReadMeAction;

    /**
     * @param location the patch folder
     * @throws IOException when the folder has no readable patch.properties
     */
    public PatchObject(String location) throws IOException {
        this.location = location;
        File metadataFile = new File(location, "patch.properties");
        // isFile rejects both a missing path and a directory of that name; an unreadable file
        // fails instead when the stream opens.
        if (!metadataFile.isFile()) {
            throw new FileNotFoundException("OPatch cannot find patch.properties in the patch location " + location);
        }
        try (InputStream in = new FileInputStream(metadataFile)) {
            metadata.load(in);
        }
        initScriptAction = new InitScriptAction(getInitScriptFilePath(location));
        initReadMeAction = new InitReadMeAction(getInitReadMeFilePath(location));
        preScriptAction = new PreScriptAction(getPreScriptFilePath(location));
        preReadMeAction = new PreReadMeAction(getPreReadMeFilePath(location));
        postScriptAction = new PostScriptAction(getPostScriptFilePath(location));
        postReadMeAction = new PostReadMeAction(getPostReadMeFilePath(location));
    }

    /**
     * Splits on commas, trims each piece and drops empty ones: " a, ,b " gives [a, b], and a
     * missing key gives an empty list. Each call returns a new list, which lets
     * OneOffEntry.getFiles add to it.
     */
    List<String> getList(String key) {
        List<String> values = new ArrayList<String>();
        for (String value : metadata.getProperty(key, "").split(",")) {
            if (value.trim().length() != 0) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Anything but a case-insensitive "true" is false, a missing key included.
     */
    private boolean getFlag(String key) {
        return Boolean.parseBoolean(metadata.getProperty(key, "false").trim());
    }

    public String getPatchID() {
        return metadata.getProperty("id");
    }

    /**
     * @return patch ID and unique ID, e.g. "12345_0"
     */
    public String getCookedPatchID() {
        // OneOffEntry.getUniqueID strips the ID and underscore back off, e.g. "12345_0" gives "0".
        return getPatchID() + "_" + metadata.getProperty("unique.id", "0");
    }

    public String getPatchLocation() {
        return location;
    }

    public boolean getIsComposite() {
        return getFlag("composite");
    }

    public boolean isActiveCompositeSubPatch() {
        return getFlag("active");
    }

    public boolean getScriptsFlagForOPatchOverCAS() {
        return getFlag("scripts.cas");
    }

    public boolean isSparseCopy() {
        return getFlag("sparse.copy");
    }

    public String getApplicationName() {
        return metadata.getProperty("application.name");
    }

    public String getApplicationVersion() {
        return metadata.getProperty("application.version");
    }

    public OneOffEntry toOneOffEntry(String oh) {
        return new OneOffEntry(this);
    }

    public ListIterator<CopyAction> getAllIncludedCopyActions() {
        List<CopyAction> actions = new ArrayList<CopyAction>();
        for (String file : getList("copy")) {
            actions.add(new CopyAction(file));
        }
        return actions.listIterator();
    }

    public ListIterator<JarAction> getAllIncludedJarActions() {
        List<JarAction> actions = new ArrayList<JarAction>();
        for (String jar : getList("jar")) {
            // Splits at the first colon only, e.g. lib/a.jar:x/Y.class gives jar lib/a.jar and
            // entry x/Y.class; an entry without a colon throws ArrayIndexOutOfBoundsException.
            String[] parts = jar.split(":", 2);
            actions.add(new JarAction(parts[0], parts[1]));
        }
        return actions.listIterator();
    }

    public ListIterator<MakeAction> getAllIncludedMakeActions() {
        List<MakeAction> actions = new ArrayList<MakeAction>();
        for (String make : getList("make")) {
            // An entry such as lib:ins.mk:all gives directory, make file and target; the limit 3
            // lets the target keep further colons, and fewer than two colons throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = make.split(":", 3);
            actions.add(new MakeAction(parts[0], parts[1], parts[2]));
        }
        return actions.listIterator();
    }

    /**
     * @return the customized action to run before the patch is applied to the shadow home. For a
     *         sparse-copy patch it lays the application's new version folder as a copy of the
     *         working version folder, and notes it in scc.
     */
    public ICustomizedActions getPreCustomizedAction(final SparseCopyContext scc, final String soh) {
        // The flag and the working directory are read when run is called, not when this method
        // returns the action.
        return () -> {
            String workDir = OPatchEnv.getApplicationWorkingDirectory().get(getApplicationName());
            // E.g. application app at version v3 with working directory app/v2 copies soh/app/v2
            // into soh/app/v3; with no working-directory entry nothing is copied.
            if (isSparseCopy() && workDir != null) {
                File versionDir = new File(soh, getApplicationName() + File.separator + getApplicationVersion());
                try {
                    // overwrite is true, and SystemCall.copyFile replaces files rather than
                    // writing into them, so hard-linked files in the shadow leave the home's
                    // copies alone.
                    SystemCall.copyRecurse(new File(soh, workDir), versionDir, true);
                } catch (IOException e) {
                    throw new RuntimeException("OPatch failed to create " + versionDir + ": " + e.getMessage());
                }
                // Set only after a successful copy, so scc stays unset when nothing was copied.
                scc.setApplicationVersionDir(versionDir.getPath());
            }
            // A results object whose getRemoveFiles gives a new empty list.
            return ArrayList::new;
        };
    }

    /**
     * @return the customized action to run after the patch is applied to the shadow home
     */
    public ICustomizedActions getPostCustomizedAction(SparseCopyContext scc, String soh) {
        // Does nothing when run and asks for no file removals.
        return () -> ArrayList::new;
    }

    public static String getInitScriptFilePath(String location) {
        return getCustomFilePath(location, "init");
    }

    public static String getInitReadMeFilePath(String location) {
        return getCustomFilePath(location, "init.txt");
    }

    public static String getPreScriptFilePath(String location) {
        return getCustomFilePath(location, "pre");
    }

    public static String getPreReadMeFilePath(String location) {
        return getCustomFilePath(location, "pre.txt");
    }

    public static String getPostScriptFilePath(String location) {
        return getCustomFilePath(location, "post");
    }

    public static String getPostReadMeFilePath(String location) {
        return getCustomFilePath(location, "post.txt");
    }

    /**
     * E.g. location /p/12345 and name pre give /p/12345/custom/scripts/pre on Unix.
     */
    private static String getCustomFilePath(String location, String name) {
        return location + File.separator + "custom" + File.separator + "scripts" + File.separator + name;
    }

    public InitScriptAction getInitScriptAction() {
        return initScriptAction;
    }

    /**
     * The getter returns whatever was stored last, null included.
     */
    public void setInitScriptAction(InitScriptAction action) {
        initScriptAction = action;
    }

    public InitReadMeAction getInitReadMeAction() {
        return initReadMeAction;
    }

    public void setInitReadMeAction(InitReadMeAction action) {
        initReadMeAction = action;
    }

    public PreScriptAction getPreScriptAction() {
        return preScriptAction;
    }

    public void setPreScriptAction(PreScriptAction action) {
        preScriptAction = action;
    }

    public PreReadMeAction getPreReadMeAction() {
        return preReadMeAction;
    }

    public void setPreReadMeAction(PreReadMeAction action) {
        preReadMeAction = action;
    }

    public PostScriptAction getPostScriptAction() {
        return postScriptAction;
    }

    public void setPostScriptAction(PostScriptAction action) {
        postScriptAction = action;
    }

    public PostReadMeAction getPostReadMeAction() {
        return postReadMeAction;
    }

    public void setPostReadMeAction(PostReadMeAction action) {
        postReadMeAction = action;
    }

    public String toString() {
        return getPatchID();
    }
}

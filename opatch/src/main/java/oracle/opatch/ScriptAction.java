package oracle.opatch;

/**
 * A custom script or readme of a patch, by its path.
 */
public class ScriptAction {

    private final String path;

    public ScriptAction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

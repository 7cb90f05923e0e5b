package oracle.opatch;

/**
 * Runs make on a make file of the Oracle home, after the patch's files are in place.
 */
public class MakeAction {

    private final String changeDirectory;
    private final String makeFile;
    private final String target;

    public MakeAction(String changeDirectory, String makeFile, String target) {
        this.changeDirectory = changeDirectory;
        this.makeFile = makeFile;
        this.target = target;
    }

    /**
     * @return the directory make runs in, relative to the Oracle home
     */
    public String getChangeDirectory() {
        return changeDirectory;
    }

    public String getMakeFile() {
        return makeFile;
    }

    /**
     * @return "<change directory>:<make file>:<target>", as in patch.properties
     */
    public String toString() {
        return changeDirectory + ":" + makeFile + ":" + target;
    }
}

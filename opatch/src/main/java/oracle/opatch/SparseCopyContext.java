package oracle.opatch;

/**
 * What the customized actions of one sparse-copy patch share.
 */
public class SparseCopyContext {

    private String applicationVersionDir;

    public void setApplicationVersionDir(String applicationVersionDir) {
        this.applicationVersionDir = applicationVersionDir;
    }
}

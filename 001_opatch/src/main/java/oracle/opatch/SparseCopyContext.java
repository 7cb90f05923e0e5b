package oracle.opatch;

/**
 * What the customized actions of one sparse-copy patch share.
 */
public class SparseCopyContext {

    private String applicationVersionDir;

    /**
     * @return the application version folder the pre action laid in the shadow home, or null
     */
    public String getApplicationVersionDir() {
        return applicationVersionDir;
    }

    public void setApplicationVersionDir(String applicationVersionDir) {
        this.applicationVersionDir = applicationVersionDir;
    }
}

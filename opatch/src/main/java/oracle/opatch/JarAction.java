package oracle.opatch;

import java.io.File;

/**
 * Puts an entry of the patch (files/<jar>/<entry> in the patch folder) into a jar of the Oracle
 * home.
 */
public class JarAction {

    private final String jar;
    private final String entry;

    public JarAction(String jar, String entry) {
        this.jar = jar;
        this.entry = entry;
    }

    /**
     * @return the jar, relative to the Oracle home
     */
    public String getJar() {
        return jar;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * @return the absolute path of the jar in oh
     */
    public String[] filesTouched(String oh) {
        return new String[] {oh + File.separator + jar};
    }
}

// Stand-in for the content-store library, which cannot be had: a small working replacement.
package oracle.glcm.opatch.content.lib;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.glcm.opatch.content.api.CASOracleHome;
import oracle.glcm.opatch.content.api.ICASFileServices;

/**
 * Entry point of the content store: bound to one home by Initialize.
 */
public class CASServices {

    private static CASOracleHome home;
    private static ICASFileServices services;
    private static final Set<String> warnings = new LinkedHashSet<String>();

    public static void Initialize(CASOracleHome oh) {
        home = oh;
        services = new StoreFileServices(oh);
        warnings.clear();
    }

    /** Deletes the store. */
    public static void Cleanup() throws IOException {
        check();
        StoreFileServices.deleteRecursive(Paths.get(home.getPath(), home.getStoreName()));
    }

    public static ICASFileServices getFileServices() {
        check();
        return services;
    }

    /** @return the warnings, in the order they were raised */
    public static Set<String> getCASWarnings() {
        check();
        return warnings;
    }

    static void addWarning(String warning) {
        warnings.add(warning);
    }

    private static void check() {
        if (home == null) {
            throw new IllegalStateException("The content store is not initialized");
        }
    }
}

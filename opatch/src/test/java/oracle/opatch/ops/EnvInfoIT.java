package oracle.opatch.ops;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Runs against the built jar, which has the content-store jar beside it.
 */
class EnvInfoIT {

    @Test
    void findsTheContentStoreJarBesideTheBuiltJar() {
        assertTrue(EnvInfo.class.getResource("EnvInfo.class").toString().startsWith("jar:"));
        assertTrue(new EnvInfo().isCASJarExists());
    }
}

// Stand-in for the content-store library, which cannot be had: a small working replacement.
package oracle.glcm.opatch.content.api;

/**
 * An Oracle home and the name of its content store folder inside it.
 */
public class CASOracleHome {

    private final String path;
    private final String storeName;

    public CASOracleHome(String path, String storeName) {
        this.path = path;
        this.storeName = storeName;
    }

    public String getPath() {
        return path;
    }

    public String getStoreName() {
        return storeName;
    }
}

// Stand-in for the content-store library, which cannot be had: a small working replacement.
package oracle.glcm.opatch.content.errors;

import java.io.IOException;

/**
 * The content store could not be written.
 */
public class FileWriteException extends IOException {

    public FileWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}

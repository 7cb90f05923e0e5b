package oracle.opatch.opatchlogger;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OPatch logging over java.util.logging (logger "oracle.opatch"). println prints to the standard
 * output; every other method only logs.
 */
public class OLogger {

    public static final Level INFO = Level.INFO;

    private static final Logger LOGGER = Logger.getLogger("oracle.opatch");

    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("oracle.opatch.opatchlogger.Messages");

    public static void justlog(Level level, String message) {
        LOGGER.log(level, message);
    }

    public static void printlnOnLog(String message) {
        LOGGER.info(message);
    }

    public static void debug(Object message) {
        LOGGER.fine(String.valueOf(message));
    }

    public static void println(String message) {
        System.out.println(message);
    }

    public static void printStackTrace(Throwable t) {
        LOGGER.log(Level.SEVERE, t.getMessage(), t);
    }

    /**
     * @return the message of the given key, e.g. "OUI-68201"
     */
    public static String getString(String key) {
        return MESSAGES.getString(key);
    }
}

/*
 * Passes tag and message to logger.d. Assign logger first, or calls throw NullPointerException.
 */
package app.messages;

import at.privatra.sdk.core.Logger;

public abstract class LogUtil {
    public static Logger logger;

    public static void log(String tag, String message) {
        logger.d(tag, message);
    }
}

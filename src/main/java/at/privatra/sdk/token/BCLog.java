package at.privatra.sdk.token;

import at.privatra.sdk.core.Logger;

/**
 * The token SDK's log; silent until a {@link Logger} is set (at initialisation, with the
 * environment's log level).
 */
public final class BCLog {

    public static Logger logger;

    private BCLog() {
    }

    public static void setLogger(Logger logger) {
        BCLog.logger = logger;
    }

    public static void d(String tag, String message) {
        if (logger != null) {
            logger.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (logger != null) {
            logger.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (logger != null) {
            logger.e(tag, message, throwable);
        }
    }
}

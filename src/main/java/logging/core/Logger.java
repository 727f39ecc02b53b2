package logging.core;

import timber.log.Timber;

/**
 * The app's logging facade over Timber: one class for every logging call of the app.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(Throwable t) {
        Timber.e(t);
    }

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void verbose(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void warning(String message, Object... args) {
        Timber.w(message, args);
    }
}

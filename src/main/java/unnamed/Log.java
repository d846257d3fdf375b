/*
 * Routes every level through log(), which prints to standard output only while
 * Config.isLoggingEnabled is set; error() adds the throwable to the message and prints its stack
 * trace under the same flag.
 */
package unnamed;

/**
 * Log lines, printed while Config.isLoggingEnabled is set.
 */
public final class Log {

    public static void log(String message) {
        if (Config.isLoggingEnabled) {
            System.out.println(message);
        }
    }

    public static void info(String message) {
        log(message);
    }

    public static void debug(String message) {
        log(message);
    }

    public static void trace(String message) {
        log(message);
    }

    public static void error(String message, Throwable t) {
        log(message + ": " + t);
        if (Config.isLoggingEnabled) {
            t.printStackTrace();
        }
    }
}

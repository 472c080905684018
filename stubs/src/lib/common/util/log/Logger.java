/*
 * Stand-in for the app's in-house logging library, which no registry serves: one Logger for every
 * Logger import of the app, backed by android.util.Log, with the methods the app calls.
 */
package lib.common.util.log;

import android.util.Log;

public class Logger {
    private final String tag;
    private final int level;

    protected Logger(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    /** Level is an android.util.Log priority: messages below it are dropped. */
    public static Logger getLogger(String tag, int level) {
        return new Logger(tag, level);
    }

    private void println(int priority, Object message, Throwable cause) {
        if (priority < level) {
            return;
        }
        String text = String.valueOf(message);
        if (cause != null) {
            text += '\n' + Log.getStackTraceString(cause);
        } else if (message instanceof Throwable) {
            text = Log.getStackTraceString((Throwable) message);
        }
        Log.println(priority, tag, text);
    }

    public void verbose(Object message) {
        println(Log.VERBOSE, message, null);
    }

    public void debug(Object message) {
        println(Log.DEBUG, message, null);
    }

    public void info(Object message) {
        println(Log.INFO, message, null);
    }

    public void warn(Object message) {
        println(Log.WARN, message, null);
    }

    public void warn(String message, Throwable cause) {
        println(Log.WARN, message, cause);
    }

    public void error(Object message) {
        println(Log.ERROR, message, null);
    }

    public void error(String message, Throwable cause) {
        println(Log.ERROR, message, cause);
    }
}

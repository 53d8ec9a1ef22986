// Stand-in (stubs/): log and assertion helpers, handed on to media3's Log and Assertions.
package common;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;

public final class AppLog {
    private AppLog() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void write(String tag, String message) {
        Log.i(tag, message);
    }

    public static void checkState(boolean expression) {
        Assertions.checkState(expression);
    }

    public static <T> T checkNotNull(T reference) {
        return Assertions.checkNotNull(reference);
    }
}

/*
 * Packs a throwable into a fixed-size three-item list: its simple class name, its toString text,
 * and its cause joined with the full stack trace.
 */
package app.error;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public abstract class ErrorDescriber {
    public static final List wrapError(Throwable th) {
        String simpleName = th.getClass().getSimpleName();
        return Arrays.asList(simpleName, th.toString(), "Cause: " + th.getCause() + ", Stacktrace: " + Log.getStackTraceString(th));
    }
}

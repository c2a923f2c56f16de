/*
 * Global static slot for an Android Context; it stays null until some code assigns it.
 */
package app.messages;

import android.content.Context;

public abstract class ContextHolder {

    public static Context appContext;
}

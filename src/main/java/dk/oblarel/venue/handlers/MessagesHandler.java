/*
 * Process-wide holder, created on first use, for the Messages read from storage. Later calls
 * return the same instance and the same Messages object.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;

import dk.oblarel.venue.models.appmodels.Messages;

/**
 * Holds the app's push messages, read once from storage.
 */
public class MessagesHandler {
    private static MessagesHandler sInstance;
    private final Messages mMessages;

    public static MessagesHandler getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is passed on, so no activity is kept alive.
            sInstance = new MessagesHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    private MessagesHandler(Context context) {
        Messages stored = StorageHandler.getInstance(context).readFile(Messages.class, Messages.FILE_NAME);
        // A missing or unreadable file gives an empty list.
        mMessages = stored != null ? stored : new Messages();
    }

    public Messages getMessages() {
        return mMessages;
    }
}

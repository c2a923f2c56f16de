package dk.oblarel.venue.models.appmodels;

import android.content.Context;

import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.venueapi.Message;
import dk.oblarel.venue.utils.MessageSentTimeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The push messages the app has received, kept in the file "Messages".
 */
public class Messages {
    public static final String FILE_NAME = "Messages";

    private final List<Message> messages = new ArrayList<>();

    /**
     * A copy in the stored order; the messages in it are the stored ones.
     */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public void sortMessages() {
        Collections.sort(messages, new MessageSentTimeComparator());
    }

    public void setIsRead(Message message) {
        message.setRead(true);
    }

    /**
     * Adds the message unless one with the same sent time and title is there, and stores the list.
     */
    public void addToMessages(Message message, Context context) {
        for (Message m : messages) {
            if (Objects.equals(m.getSentTime(), message.getSentTime()) && Objects.equals(m.getTitle(), message.getTitle())) {
                return;
            }
        }
        messages.add(message);
        StorageHandler.getInstance(context).saveFile(Messages.class, this, FILE_NAME);
    }
}

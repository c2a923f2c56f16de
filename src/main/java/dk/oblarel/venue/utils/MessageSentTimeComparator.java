package dk.oblarel.venue.utils;

import dk.oblarel.venue.models.venueapi.Message;

import java.util.Comparator;

/**
 * Oldest first by sent time ("yyyy-MM-dd HH:mm:ss" sorts as text); messages without one come first.
 */
public class MessageSentTimeComparator implements Comparator<Message> {
    @Override
    public int compare(Message a, Message b) {
        String x = a.getSentTime() == null ? "" : a.getSentTime();
        String y = b.getSentTime() == null ? "" : b.getSentTime();
        return x.compareTo(y);
    }
}

/*
 * Fills a ticket row when it is built; the new flag is fixed at that point and kept so setData can
 * show or hide the label.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Event;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A ticket row: the event's title and start, marked new while the ticket tab has not shown it before.
 */
public class EventViewHolder extends BaseViewHolder<Event> {
    private final boolean mIsNew;

    public EventViewHolder(View view, Event item, boolean isNew) {
        super(view);
        // Must come before setData, which reads the flag; before this assignment the field is
        // false, so the label would always be hidden.
        mIsNew = isNew;
        setData(view.getContext(), item);
    }

    @Override
    public void setData(Context context, Event item) {
        ((TextView) mView.findViewById(R.id.listitem_event_title)).setText(item.getTitle());
        ((TextView) mView.findViewById(R.id.listitem_event_starttime)).setText(item.getStartTime());
        TextView label = mView.findViewById(R.id.listitem_event_new);
        label.setText(R.string.label_new_event);
        // The start time is shown as the raw string, without date formatting.
        label.setVisibility(mIsNew ? View.VISIBLE : View.GONE);
    }
}

/*
 * Renders a message row, passes on taps and long presses, and redraws the row after each tap.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.Message;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A row of the message list: title (bold while unread) and sent time.
 */
public class MessageViewHolder extends BaseViewHolder<Message> {

    public MessageViewHolder(View view, Message item, OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        super(view);
        view.setOnClickListener(v -> {
            onClickListener.onClick(new Onclick(item));
            // Runs after the click listener and reads the same Message again, so if that listener
            // marks it read, the title loses its bold at once.
            setData(v.getContext(), item);
        });
        view.setOnLongClickListener(onLongClickListener);
        setData(view.getContext(), item);
    }

    @Override
    public void setData(Context context, Message item) {
        TextView title = mView.findViewById(R.id.listitem_menu_messages_title);
        title.setText(item.getTitle());
        // A null typeface with a style keeps the default font family and changes only its weight.
        title.setTypeface(null, item.getRead() ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) mView.findViewById(R.id.listitem_menu_messages_senttime)).setText(item.getSentTime());
    }
}

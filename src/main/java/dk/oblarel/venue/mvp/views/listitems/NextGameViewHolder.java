/*
 * Fills the next-game card once when it is built, showing the start time as the raw string, and
 * reports taps as an Onclick that wraps the NextGame.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.NextGame;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * The next game card: title and start.
 */
public class NextGameViewHolder extends BaseViewHolder<NextGame> {

    public NextGameViewHolder(View view, NextGame item, OnClickListener onClickListener) {
        super(view);
        // Each tap creates a new Onclick around the same item.
        view.setOnClickListener(v -> onClickListener.onClick(new Onclick(item)));
        setData(view.getContext(), item);
    }

    @Override
    public void setData(Context context, NextGame item) {
        ((TextView) mView.findViewById(R.id.listitem_next_game_title)).setText(item.getTitle());
        ((TextView) mView.findViewById(R.id.listitem_next_game_starttime)).setText(item.getStartTime());
    }
}

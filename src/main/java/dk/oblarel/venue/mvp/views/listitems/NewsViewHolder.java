/*
 * Fills a news card once when it is built and reports taps as an Onclick that wraps the News item;
 * a null body leaves the body text empty.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.News;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A news card: title and text.
 */
public class NewsViewHolder extends BaseViewHolder<News> {

    public NewsViewHolder(View view, News item, OnClickListener onClickListener) {
        super(view);
        // Each tap creates a new Onclick around the same item.
        view.setOnClickListener(v -> onClickListener.onClick(new Onclick(item)));
        setData(view.getContext(), item);
    }

    @Override
    public void setData(Context context, News item) {
        ((TextView) mView.findViewById(R.id.listitem_news_title)).setText(item.getTitle());
        ((TextView) mView.findViewById(R.id.listitem_news_body)).setText(item.getBody());
    }
}

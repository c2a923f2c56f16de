/*
 * Fills a count-down card when it is built and reports a tap as an Onclick that wraps the item.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.CountDown;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

import dk.oblarel.venue.utils.DateUtil;

import java.util.Date;

/**
 * A count-down card: title and the days left until its end time (started days count in full).
 */
public class CountDownViewHolder extends BaseViewHolder<CountDown> {

    public CountDownViewHolder(View view, CountDown item, OnClickListener onClickListener) {
        super(view);
        view.setOnClickListener(v -> onClickListener.onClick(new Onclick(item)));
        setData(view.getContext(), item);
    }

    @Override
    public void setData(Context context, CountDown item) {
        ((TextView) mView.findViewById(R.id.listitem_count_down_title)).setText(item.getTitle());
        Date end = DateUtil.getDate(item.getEndTime());
        // Days are rounded up and never below zero. For example, 36 hours left gives ceil(1.5) =
        // 2. An end time already past gives 0, and a null date from DateUtil also gives 0.
        long days = end == null ? 0 : Math.max(0, (long) Math.ceil((end.getTime() - System.currentTimeMillis()) / (double) DateUtils.DAY_IN_MILLIS));
        ((TextView) mView.findViewById(R.id.listitem_count_down_days)).setText(context.getString(R.string.label_countdown, days));
    }
}

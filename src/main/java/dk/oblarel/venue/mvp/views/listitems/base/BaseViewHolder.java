/*
 * Base for the list cards. It keeps the given view and returns it through getView, so fragments
 * can add it to the merge adapter. It declares setData for filling that view and OnClickListener
 * for reporting taps as an Onclick.
 */
package dk.oblarel.venue.mvp.views.listitems.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import dk.oblarel.venue.models.appmodels.Onclick;

/**
 * A card or row that shows one item.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    protected View mView;

    public BaseViewHolder(View view) {
        super(view);
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public abstract void setData(Context context, T item);

    public interface OnClickListener {
        void onClick(Onclick clickType);
    }
}

/*
 * Keeps views that were built elsewhere and hands each one to RecyclerView as a separate item.
 * mViews and mTypes run in parallel: position i shows mViews[i] under type mTypes[i].
 * onCreateViewHolder maps a type back to its view through mTypes. Binding does nothing, because
 * each view is filled before it is added.
 */
package dk.oblarel.venue.mvp.views.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows ready-made views one below the other. Each added view gets a view type of its own, so a view is never
 * bound to another's holder.
 */
public class RecyclerViewMergeAdapter<T extends View> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<T> mViews = new ArrayList<>();
    private final List<Integer> mTypes = new ArrayList<>();
    /**
     * Next view type to hand out; clear() does not reset it, so a reload gets types that were
     * never used before.
     */
    private int mNextType;
    private boolean mUndoOn;

    public void addView(T view) {
        mViews.add(view);
        mTypes.add(mNextType++);
        notifyItemInserted(mViews.size() - 1);
    }

    public void clear() {
        mViews.clear();
        mTypes.clear();
        // Both lists are emptied together so they stay parallel; a full change notice is sent
        // because every position and type has gone.
        notifyDataSetChanged();
    }

    public void setUndoOn(boolean undoOn) {
        mUndoOn = undoOn;
    }

    @Override
    public int getItemCount() {
        return mViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mTypes.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The stored view itself becomes the holder instead of an inflated copy; indexOf finds the
        // position that owns the requested type.
        View view = mViews.get(mTypes.indexOf(viewType));
        // Overrides any existing layout params so each view spans the list's width and takes its
        // own height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }
}

/*
 * Sets up the shared list layout: a vertical RecyclerView with a merge adapter, an empty-state
 * text and a swipe-refresh control. onViewCreated turns the spinner on and calls loadData(false),
 * and each pull calls loadData(true). Subclasses fill mMergeAdapter and then call onLoadDone,
 * which is the only place that stops the spinner here. Item taps pass through
 * getGlobalClickListener to the activity.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.mvp.views.adapters.RecyclerViewMergeAdapter;

/**
 * A tab whose view is R.layout.fragment_list: its cards in mMergeAdapter, mNoElementsTextView for the empty state,
 * pull-to-refresh. Loads when its view is created and on each pull; the subclass calls onLoadDone.
 */
public abstract class SwipeToRefreshListFragmentBase extends Fragment {
    protected RecyclerViewMergeAdapter<View> mMergeAdapter = new RecyclerViewMergeAdapter<>();
    protected TextView mNoElementsTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNoElementsTextView = view.findViewById(R.id.fragment_list_no_elements_textview);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each new view gets a new adapter, so a recreated view never shows the cards of an
        // earlier one.
        mMergeAdapter = new RecyclerViewMergeAdapter<>();
        recyclerView.setAdapter(mMergeAdapter);
        mSwipeRefreshLayout = view.findViewById(R.id.fragment_list_swiperefreshlayout);
        mSwipeRefreshLayout.setOnRefreshListener(() -> loadData(true));
        // The first load is not a pull, so the spinner is turned on by hand.
        mSwipeRefreshLayout.setRefreshing(true);
        // false marks this load as not started by a pull.
        loadData(false);
    }

    protected abstract void loadData(boolean forceLoad);

    protected void onLoadDone() {
        // Without this call the spinner keeps turning after a load.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Hands taps on to the host activity when it takes them.
     */
    protected GlobalClickListener getGlobalClickListener() {
        // The activity is checked at tap time, so a listener made early still reaches the current
        // activity; with no activity, or one that is not a GlobalClickListener, the tap is
        // dropped.
        return onclick -> {
            if (getActivity() instanceof GlobalClickListener) {
                ((GlobalClickListener) getActivity()).onClickItem(onclick);
            }
        };
    }

    public interface GlobalClickListener {
        void onClickItem(Onclick onclick);
    }
}

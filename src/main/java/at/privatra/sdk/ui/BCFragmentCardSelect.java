/*
 * Shows a single-column list of the given cards and hands the card the user taps to the host
 * through BCFragmentCardSelectCallback. newInstance must be used to create it, because the card
 * list and callback live only in fields and onCreateView passes the list straight into the
 * adapter. The adapter reports taps back to this fragment, which forwards the card to the host and
 * drops the position.
 */
package at.privatra.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Listens to its own adapter, so a tap on a row lands in onSelectedCard below.
 */
public class BCFragmentCardSelect extends BCPermissionFragment implements BCCardSelectRecyclerAdapter.CardSelectSelectionListener {
    public static final String BLUCODE_UI_SDK_FRAGMENT_CARDSELECT_TAG = "bcfragmentcardselecttag";

    private RecyclerView recyclerView;
    private BCCardSelectRecyclerAdapter adapter = null;
    private BCFragmentCardSelectCallback callback;
    private TextView headerText;
    /**
     * Card list given to newInstance. The adapter receives this same reference in onCreateView, so
     * the list must be set before the view is built.
     */
    private List<BCCardImpl> cards;

    public interface BCFragmentCardSelectCallback {
        void hideCardSelectFragment();
        void onSelectedCard(BCCardImpl card);
    }

    /**
     * The cards and callback go into fields, not the arguments bundle, so the only way the
     * fragment gets them is through this factory.
     */
    public static BCFragmentCardSelect newInstance(List<BCCardImpl> cards, BCFragmentCardSelectCallback callback) {
        BCFragmentCardSelect fragment = new BCFragmentCardSelect();
        fragment.cards = cards;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                      final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.privatra_sdk_ui_fragment_cardselect,
                container, false);
        recyclerView = view.findViewById(R.id.fragment_cardselect_recyclerview);
        recyclerView.setHasFixedSize(true);
        // A grid with a span count of 1 lays out one card per row, like a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        adapter = new BCCardSelectRecyclerAdapter(cards, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerText = (TextView)view.findViewById(R.id.fragment_cardselect_list_header);
        headerText.setText(R.string.privatra_sdk_ui_mCommerce_select_card);
    }

    @Override
    public void onSelectedCard(int position, BCCardImpl card) {
        callback.onSelectedCard(card);
    }
}

/*
 * Shows the sellables of one shop category as a pull-to-refresh list. onCreateView makes a
 * SellablePresenter with the category id taken from the arguments, so the fragment has to be
 * created through newInstance. The base class's loads are forwarded to the presenter. Results
 * arrive in onSellableProductsLoaded, which rebuilds every card.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.Sellable
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase
import dk.oblarel.venue.utils.ImageLoadHelper
import dk.oblarel.venue.widget.VenueImageView

/**
 * The sellables of one shop category: name, price and image.
 */
class SellableFragment : SwipeToRefreshListFragmentBase() {

    private lateinit var mPresenter: SellablePresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new presenter is made with each new view; requireArguments throws when no arguments
        // were set, and getString gives null when the key is missing.
        mPresenter = SellablePresenter(requireContext(), this, requireArguments().getString(EXTRAS_KEY_CATEGORY_ID))
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun loadData(isRefreshing: Boolean) {
        mPresenter.loadData(isRefreshing)
    }

    fun onSellableProductsLoaded(sellables: List<Sellable>) {
        // Results can arrive after the fragment has left its activity, and then nothing is
        // touched.
        if (!isAdded) return

        // The old cards are cleared first, so a refresh replaces the list instead of adding to it.
        mMergeAdapter.clear()
        sellables.forEach { sellable ->
            val view = LayoutInflater.from(context).inflate(R.layout.listitem_sellable_view_item, null)
            view.findViewById<TextView>(R.id.nameText).text = sellable.name
            view.findViewById<TextView>(R.id.priceText).text = sellable.price
            ImageLoadHelper.load(requireContext(), view.findViewById<VenueImageView>(R.id.backgroundImage), sellable.image)
            mMergeAdapter.addView(view)
        }
        mNoElementsTextView.text = getString(R.string.label_no_sellable_elements)
        // An empty result shows the "no sellables" text; otherwise the text is hidden.
        mNoElementsTextView.visibility = if (sellables.isEmpty()) View.VISIBLE else View.GONE
        // Stops the spinner started on view creation or by a pull.
        onLoadDone()
    }

    companion object {
        private const val EXTRAS_KEY_CATEGORY_ID = "EXTRAS_KEY_CATEGORY_ID"

        @JvmStatic
        fun newInstance(categoryId: String): SellableFragment {
            val fragment = SellableFragment()
            fragment.arguments = Bundle().apply { putString(EXTRAS_KEY_CATEGORY_ID, categoryId) }
            return fragment
        }
    }
}

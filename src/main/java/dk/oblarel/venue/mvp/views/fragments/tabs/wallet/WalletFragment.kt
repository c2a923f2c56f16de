/*
 * Shows the customer's holdings in one list. First comes a title card for each season, event and
 * product name, in that order. Then comes a voucher card for each voucher. Each result in
 * onCustomerProductsLoaded rebuilds all cards.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase
import dk.oblarel.venue.mvp.views.listitems.VoucherViewHolder

/**
 * The wallet tab: the customer's season cards, products and vouchers with their codes.
 */
class WalletFragment : SwipeToRefreshListFragmentBase() {

    private lateinit var mPresenter: WalletPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter = WalletPresenter(requireContext(), this)
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun loadData(isRefreshing: Boolean) {
        mPresenter.loadData(isRefreshing)
    }

    fun onCustomerProductsLoaded(data: CustomerProducts) {
        if (!isAdded) return

        mMergeAdapter.clear()
        // Seasons, events and products share the news card layout and show only their names; e.g.
        // 1 season and 2 products give 3 title cards, with the season first.
        val names = data.seasons.map { it.name } + data.events.map { it.name } + data.products.map { it.name }
        names.forEach { name ->
            val view = LayoutInflater.from(context).inflate(R.layout.listitem_news_view_item, null)
            view.findViewById<TextView>(R.id.listitem_news_title).text = name
            mMergeAdapter.addView(view)
        }
        data.vouchers.forEach { voucher ->
            val view = LayoutInflater.from(context).inflate(R.layout.listitem_voucher_view_item, null)
            // Voucher cards pass taps to the activity through the global click listener.
            mMergeAdapter.addView(VoucherViewHolder(view, voucher) { getGlobalClickListener().onClickItem(it) }.view)
        }
        mNoElementsTextView.text = getString(R.string.label_no_wallet_elements)
        // Counts the cards just added from all four lists, so the empty text appears only when all
        // four are empty.
        mNoElementsTextView.visibility = if (mMergeAdapter.itemCount == 0) View.VISIBLE else View.GONE
        onLoadDone()
    }
}

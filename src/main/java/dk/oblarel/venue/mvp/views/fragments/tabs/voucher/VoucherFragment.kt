/*
 * Lists the club's vouchers through VoucherPresenter in a pull-to-refresh list and rebuilds every
 * card on each result. A tap on a card goes through the base class's global click listener to the
 * activity.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.voucher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase
import dk.oblarel.venue.mvp.views.listitems.VoucherViewHolder

/**
 * The vouchers tab: the club's vouchers.
 */
class VoucherFragment : SwipeToRefreshListFragmentBase() {

    private lateinit var mPresenter: VoucherPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mPresenter = VoucherPresenter(requireContext(), this)
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun loadData(isRefreshing: Boolean) {
        mPresenter.loadData(isRefreshing)
    }

    fun onVouchersLoaded(vouchers: List<Voucher>?) {
        // Results arriving after the fragment has left its activity are ignored.
        if (!isAdded) return

        mMergeAdapter.clear()
        vouchers.orEmpty().forEach { voucher ->
            val view = LayoutInflater.from(context).inflate(R.layout.listitem_voucher_view_item, null)
            // VoucherViewHolder fills the view and sets its click handling in its constructor;
            // only its view is kept for the adapter.
            mMergeAdapter.addView(VoucherViewHolder(view, voucher) { getGlobalClickListener().onClickItem(it) }.view)
        }
        mNoElementsTextView.text = getString(R.string.label_no_voucher_elements)
        // A null list is treated like an empty one.
        mNoElementsTextView.visibility = if (vouchers.isNullOrEmpty()) View.VISIBLE else View.GONE
        onLoadDone()
    }
}

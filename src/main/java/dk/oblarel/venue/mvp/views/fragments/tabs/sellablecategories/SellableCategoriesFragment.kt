/*
 * List screen for sellable categories, built on the swipe-to-refresh list base. loadData forwards
 * to a presenter created with each view, and the presenter answers through
 * onSellableCategoriesLoaded. That method rebuilds the merged adapter with one row per category.
 * Each path past the isAdded check ends with onLoadDone. Row taps go to the onClickListener
 * property set by the host.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase

class SellableCategoriesFragment : SwipeToRefreshListFragmentBase() {

    private lateinit var mPresenter: SellableCategoriesPresenter
    var onClickListener: ((SellableCategory) -> Unit)? = null

    companion object {

        @JvmStatic
        fun newInstance(): SellableCategoriesFragment {
            return SellableCategoriesFragment()
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // context!! throws if the fragment is not attached when its view is created.
        mPresenter = SellableCategoriesPresenter(context!!, this)

        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun loadData(isRefreshing: Boolean) {
        mPresenter.loadData(isRefreshing)
    }

    fun onSellableCategoriesLoaded(elements: List<SellableCategory>?) {
        // The response can arrive after the fragment is detached; stopping here avoids getString
        // and view access in that state.
        if (!isAdded) return

        // Cleared before refilling so that a refresh replaces the rows rather than appending to
        // them.
        mMergeAdapter.clear()

        // A null or empty list shows the no-elements label and ends the load there.
        if(elements == null || elements.size == 0){
            mNoElementsTextView.text = getString(R.string.label_no_sellable_elements)
            mNoElementsTextView.visibility = View.VISIBLE
            onLoadDone()
            return
        }

        mNoElementsTextView.visibility = View.GONE


        // The property is read at tap time, so a listener set after the rows are built still
        // applies.
        elements.forEach { element ->
            mMergeAdapter.addView(
                SellableCategoryViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.listitem_sellable_view_item,
                        null
                    ), element ) {  item ->
                    onClickListener?.invoke(item)
                }.view
            )
        }

        onLoadDone()
    }


}

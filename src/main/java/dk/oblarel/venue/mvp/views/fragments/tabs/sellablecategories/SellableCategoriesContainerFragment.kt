/*
 * Hosts the category list in a frame layout and swaps in one category's sellables when a category
 * is tapped. Each time the view is created, it either reuses the list fragment restored under a
 * fixed tag or adds a fresh one. The click handler is attached on both paths. The swap is added to
 * the back stack, so Back returns to the list.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import dk.oblarel.venue.R
import dk.oblarel.venue.mvp.views.fragments.tabs.sellable.SellableFragment

class SellableCategoriesContainerFragment : Fragment() {

    private lateinit var mSellableCategoriesFragment: SellableCategoriesFragment

    companion object {

        /**
         * Used both to look the list up and to add it, so the two uses must stay equal or a
         * restored list is never found.
         */
        private const val SELLABLE_CATEGORIES_TAG = "SellableCategoriesFragment"

        @JvmStatic
        fun newInstance(): SellableCategoriesContainerFragment {
            return SellableCategoriesContainerFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_sellable_categories_container, container, false)

        // The list fragment that the system restored is reused, a stale one from an earlier view is
        // replaced, and its click handler is set here rather than in the list itself.
        val existing = this.fragmentManager?.findFragmentByTag(SELLABLE_CATEGORIES_TAG) as? SellableCategoriesFragment
        // Example: a view rebuilt with a null savedInstanceState while the tag is still registered
        // gives restored null and existing set, so the old list is removed and a new one added
        // below.
        val restored = existing?.takeIf { savedInstanceState != null }
        mSellableCategoriesFragment = restored ?: SellableCategoriesFragment.newInstance()
        // Selecting a category replaces the list with that category's sellables
        mSellableCategoriesFragment.onClickListener = { item ->
            this.fragmentManager?.beginTransaction()
                ?.replace(getFragmentContainerId(), SellableFragment.newInstance(item.id.toString()))
                ?.addToBackStack("SellableFragment")
                ?.commit()
        }

        if (restored == null) {
            this.fragmentManager?.beginTransaction()
                ?.apply { existing?.let { remove(it) } }
                ?.add(getFragmentContainerId(), mSellableCategoriesFragment, SELLABLE_CATEGORIES_TAG)
                ?.commit()
        }

        return view
    }

    /**
     * This is the id of a view in the layout inflated above, yet the transactions run on this
     * fragment's own fragment manager, not a child manager.
     */
    private fun getFragmentContainerId(): Int {
        return R.id.fragment_sellable_categories_container_framelayout
    }
}

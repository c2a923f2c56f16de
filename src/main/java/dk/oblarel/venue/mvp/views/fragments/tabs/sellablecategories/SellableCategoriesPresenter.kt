/*
 * Loads the sellable categories through the shared service handler and passes the list straight to
 * the fragment's onSellableCategoriesLoaded. Unlike the sellables presenter, it stores nothing. On
 * failure it only logs, so the fragment gets no callback and onLoadDone is not reached from this
 * path.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

import timber.log.Timber

class SellableCategoriesPresenter (context: Context, private val mFragment: SellableCategoriesFragment) :
    SwipeToRefreshListPresenterBase {
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(context)
    private val mStorageHandler = StorageHandler.getInstance(context)


    override fun loadData(isRefreshing: Boolean) {
        mServiceHandler.getSellablesCategories(object : OnGetResponseCallback<List<SellableCategory>> {
                override fun onSuccess(categories: List<SellableCategory>) {

                    mFragment.onSellableCategoriesLoaded(categories)
                }

                override fun onError(error: Throwable) {
                    Timber.e("Failed to load Sellables")
                }
            })
    }

}

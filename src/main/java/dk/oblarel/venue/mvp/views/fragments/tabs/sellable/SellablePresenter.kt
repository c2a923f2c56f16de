/*
 * Presenter for one list of sellables, which can be narrowed by the category id given at
 * construction. loadData requests the sellables from the service handler and stores the result
 * through the storage handler. Only then does it pass the result to the fragment. On failure it
 * only logs.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellable

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.Sellable
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

import timber.log.Timber

class SellablePresenter(context: Context, private val mFragment: SellableFragment, private val mCategoryId: String? = null) :
    SwipeToRefreshListPresenterBase {
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(context)
    private val mStorageHandler = StorageHandler.getInstance(context)


    /**
     * The category id is passed through unchanged, null included; this presenter does not
     * interpret it.
     */
    override fun loadData(isRefreshing: Boolean) {
        mServiceHandler.getSellables(
            mCategoryId, object : OnGetResponseCallback<List<Sellable>> {
                override fun onSuccess(sellables: List<Sellable>) {
                    // Runs before the fragment callback, so the stored copy is written whatever
                    // the fragment does with the list.
                    mStorageHandler.saveFileList(
                        Sellable::class.java,
                        sellables,
                        "Cache",
                        "Sellables"
                    )
                    mFragment.onSellableProductsLoaded(sellables)
                }

                override fun onError(error: Throwable) {
                    Timber.e("Failed to load Sellables")
                }
            })
    }
}

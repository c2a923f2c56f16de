/*
 * Loads the customer's events and products for the ticket tab through ServiceHandler, caches the
 * response with StorageHandler and passes the event list to TicketFragment. On success the
 * response is cached, then checkUnseenEvents runs against the stored seen-event ids, and only then
 * is the fragment notified. On error null is written to the same cache entry and a network error
 * snackbar is shown.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.ticket

import android.content.Context

import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.datamodels.SeenEvents
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

class TicketPresenter(context: Context, fragment: TicketFragment) : SwipeToRefreshListPresenterBase {

    private val mFragment: TicketFragment = fragment
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(mContext)
    private val mStorageHandler: StorageHandler = StorageHandler.getInstance(mContext)

    /**
     * isRefreshing is not read, so a pull-to-refresh and a first load send the same request.
     */
    override fun loadData(isRefreshing: Boolean) {
        mServiceHandler.getEventsAndCustomerProduct(object : OnGetResponseCallback<CustomerProducts> {
            override fun onSuccess(data: CustomerProducts?) {
                // Data may be null here and is written to the Cache/CustomerProducts entry as it
                // is, before the fragment is called.
                mStorageHandler.saveFile(CustomerProducts::class.java, data, "Cache", "CustomerProducts")
                checkUnseenEvents(data)
                // A null response hands null to the fragment, not an empty list.
                mFragment.onEventElementsLoaded(data?.allEvents)
            }

            override fun onError(t: Throwable?) {
                // Null is passed in place of a response to the same cache entry that success
                // writes.
                mStorageHandler.saveFile(CustomerProducts::class.java, null, "Cache", "CustomerProducts")
                mFragment.showSnackBar(mContext.getString(R.string.general_error_network))
            }
        })
    }

    // Stores an empty seen-events file when none exists or no products were loaded
    private fun checkUnseenEvents(data: CustomerProducts?) {
        val storageHandler = StorageHandler.getInstance(mContext)
        val seenEvents : SeenEvents? = storageHandler.readFile(SeenEvents::class.java, "Cache", "SeenEvents")
        // Both a missing seen-events file and a null response lead to a fresh SeenEvents being
        // written, and nothing further is compared.
        if (seenEvents == null || data == null) {
            storageHandler.saveFile(SeenEvents::class.java, SeenEvents(), "Cache", "SeenEvents")
            return
        }

        for (event in data.allEvents) {
            var containsEvent = false
            for (seenEvent in seenEvents.getSeenIds()) {
                if (seenEvent == event.id) {
                    containsEvent = true
                    break
                }
            }
            if (!containsEvent) {
                return
            }
        }
    }

}

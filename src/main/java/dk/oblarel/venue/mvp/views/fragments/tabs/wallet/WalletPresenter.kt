/*
 * Loads the customer's events, season cards, products and vouchers for the wallet tab in one
 * request, rebuilds each list in place, caches the whole CustomerProducts object and hands it to
 * WalletFragment. Inside onSuccess the order is: rebuild the lists, handle voucher code ids,
 * cache, run the seen-events check, then call the fragment. On error null is written to the cache
 * entry and nothing is shown to the user.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.datamodels.SeenEvents
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.CustomerEvents
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.models.venueapi.CustomerSeasonCards
import dk.oblarel.venue.models.venueapi.Event
import dk.oblarel.venue.models.venueapi.Product
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

class WalletPresenter(context: Context, fragment: WalletFragment) : SwipeToRefreshListPresenterBase {

    private val mFragment: WalletFragment = fragment
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(mContext)
    private val mStorageHandler: StorageHandler = StorageHandler.getInstance(mContext)

    override fun loadData(isRefreshing: Boolean) {
        this.mServiceHandler.getEventsAndCustomerProduct(object : OnGetResponseCallback<CustomerProducts> {
            // Data is declared non-null here, so its lists are read without null checks.
            override fun onSuccess(data: CustomerProducts) {
                // Each of the five blocks copies one list into a list with a nullable element
                // type. When at least one item was copied, the block clears the original and adds
                // the copies back in the same order. For example, three events are copied and the
                // same three are restored, while an empty list is left as it is.
                val allEvents = mutableListOf<Event?>()
                for (item in data.allEvents) {
                    allEvents += item
                }
                if (allEvents.size > 0) {
                    data.allEvents.clear()
                    data.allEvents.addAll(allEvents)
                }

                val events = mutableListOf<CustomerEvents?>()
                for (item in data.events) {
                    events += item
                }
                if (events.size > 0) {
                    data.events.clear()
                    data.events.addAll(events)
                }

                val seasons = mutableListOf<CustomerSeasonCards?>()
                for (item in data.seasons) {
                    seasons += item
                }
                if (seasons.size > 0) {
                    data.seasons.clear()
                    data.seasons.addAll(seasons)
                }

                val products = mutableListOf<Product?>()
                for (item in data.products) {
                    products += item
                }
                if (products.size > 0) {
                    data.products.clear()
                    data.products.addAll(products)
                }

                // Vouchers go through the same step, and the loop below reads the refilled list.
                val vouchers = mutableListOf<Voucher?>()
                for (item in data.vouchers) {
                    vouchers += item
                }
                if (vouchers.size > 0) {
                    data.vouchers.clear()
                    data.vouchers.addAll(vouchers)
                }

                for (customerVoucher in data.vouchers) {
                    for (serviceVoucher in data.vouchers) {
                        if (customerVoucher.id == serviceVoucher.id) {
                            serviceVoucher.codeIds = customerVoucher.codeIds
                        }
                    }
                }

                // The cache receives the object after its lists are refilled, so the stored copy
                // holds the same lists the fragment receives.
                mStorageHandler.saveFile(CustomerProducts::class.java, data, "Cache", "CustomerProducts")
                // This runs before the fragment call, so a missing seen-events file is replaced by
                // an empty SeenEvents first.
                checkUnseenEvents(data)
                mFragment.onCustomerProductsLoaded(data)
            }

            override fun onError(t: Throwable?) {
                // Null is written to the same cache entry that success uses; unlike onSuccess, the
                // fragment is not called.
                mStorageHandler.saveFile(CustomerProducts::class.java, null, "Cache", "CustomerProducts")
            }
        })
    }

    // Stores an empty seen-events file when none exists or no products were loaded
    private fun checkUnseenEvents(data: CustomerProducts?) {
        val storageHandler = StorageHandler.getInstance(mContext)
        val seenEvents : SeenEvents? = storageHandler.readFile(SeenEvents::class.java, "Cache", "SeenEvents")
        // A missing seen-events file or null data writes a fresh SeenEvents and skips the
        // comparison.
        if (seenEvents == null || data == null) {
            storageHandler.saveFile(SeenEvents::class.java, SeenEvents(), "Cache", "SeenEvents")
            return
        }

        for (event in data.allEvents) {
            var containsEvent = false
            for (seenEvent in seenEvents.getSeenIds()) {
                if (seenEvent == event.id) {
                    containsEvent = true
                    break;
                }
            }
            if (!containsEvent) {
                return
            }
        }
    }
}

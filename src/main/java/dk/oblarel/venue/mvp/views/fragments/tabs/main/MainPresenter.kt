/*
 * Presenter for the home tab: loadData asks the shared service handler for the home elements and
 * hands the list to the fragment given at construction. Nothing is cached, so each call starts a
 * new request.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.main

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.HomeElements
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

import timber.log.Timber

class MainPresenter(context: Context, private val mFragment: MainFragment) : SwipeToRefreshListPresenterBase {
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(context)

    override fun loadData(isRefreshing: Boolean) {
        mServiceHandler.getHomeElements(object: OnGetResponseCallback<List<HomeElements>> {
            override fun onSuccess(homeElements: List<HomeElements>) {
                mFragment.onHomeElementsLoaded(homeElements)
            }

            // A failure is only logged, and the fragment gets no callback for it.
            override fun onError(error: Throwable) {
                Timber.e("Failed to load HomeElements")
            }
        })
    }

}

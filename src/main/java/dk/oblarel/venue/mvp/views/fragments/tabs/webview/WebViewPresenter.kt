/*
 * Presenter for the web view tab that meets the swipe-to-refresh contract; loadData has an empty
 * body, so a refresh requests nothing and changes nothing.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.webview

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

class WebViewPresenter(context: Context, fragment: WebViewFragment) : SwipeToRefreshListPresenterBase {

    private val mFragment: WebViewFragment = fragment
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(mContext)

    override fun loadData(isRefreshing: Boolean) {
    }

}

package dk.oblarel.venue.mvp.views.fragments.tabs.common

/**
 * Loads a list tab's data; isRefreshing is true when the user pulled to refresh.
 */
interface SwipeToRefreshListPresenterBase {
    fun loadData(isRefreshing: Boolean)
}

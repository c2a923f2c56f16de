/*
 * Backs the web view page: it keeps the url to load and reports whether loading can proceed. It
 * reads and writes the resume flag straight through to the repository. It also builds toolbar
 * buttons and hands them to the repository as a navigation override.
 */
package at.privatra.sdk.ui.presentation.viewmodles.webview

import android.app.Application
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.business.entities.BCUIINavigationItem
import at.privatra.sdk.ui.presentation.extensions.getDrawableWithTint
import at.privatra.sdk.ui.presentation.viewmodles.BCUIPageViewModel
import at.privatra.sdk.ui.presentation.viewservices.BCUINetworkObserver

internal class BCUIWebViewFragmentViewModel(
  private val application: Application,
  private val repository: BCUIIRepository,
  private val networkObserver: BCUINetworkObserver

) : BCUIPageViewModel() {

  var url = ""

  fun isUrlValid() : Boolean {
    // False for an empty url even when online, and for any url while the network observer reports
    // no connection.
    return url.isNotEmpty() && networkObserver.isNetworkConnected()
  }

  fun isResumeAllowed() = repository.isResumeAllowed

  fun setResumeAllowed(value : Boolean) {
    repository.isResumeAllowed = value
  }

  /**
   * The left back arrow is always built. The right close button is built only when canGoBack is
   * true; otherwise null is passed in its place.
   */
  fun updateToolbar(canGoBack: Boolean) {

    val left = BCUIINavigationItem(
      application.getDrawableWithTint(
        R.drawable.privatra_sdk_ui_ic_toolbar_arrow_back,
        R.color.blue_code_white
      ),
      { _ ->
        navigateBack()
        true
      }
    )

    val right = if (canGoBack) {
      BCUIINavigationItem(
        application.getDrawableWithTint(
          R.drawable.privatra_sdk_ui_ic_close_black_24dp,
          R.color.blue_code_white
        ),
        { _ ->
          navigateWithClose()
          true
        }
      )
    } else null

    repository.notifyOverrideNavigation(null, left, right)
  }

}

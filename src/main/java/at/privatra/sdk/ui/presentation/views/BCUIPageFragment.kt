/*
 * Base for page fragments that resolves its services from a component and ties a view model's
 * navigation requests to the navigation service. Subclasses must set component before any service
 * getter runs, because each getter reads it on every access and lateinit throws while it is unset.
 * initializeViewModel replaces any earlier subscription, and onDestroy disposes whatever is held.
 */
package at.privatra.sdk.ui.presentation.views

import at.privatra.sdk.ui.injection.BCUIComponent
import at.privatra.sdk.ui.presentation.viewmodles.BCUIPageViewModel
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService
import at.privatra.sdk.ui.presentation.viewservices.BCUIIProgressService
import at.privatra.sdk.ui.presentation.viewservices.BCUINavigationService
import at.privatra.sdk.ui.presentation.viewservices.BCUIPermissionService
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BCUIPageFragment : BCUIPermissionFragment() {

  lateinit var component: BCUIComponent
  var disposables = CompositeDisposable()

  private val navigationService : BCUINavigationService
    get() = component.navigationService()

  val dialogService: BCUIIDialogService
    get() = component.dialogService()

  val progressService : BCUIIProgressService
    get() = component.progressService()

  override val permissionService: BCUIPermissionService
    get() = component.permissionService()

  protected fun initializeViewModel(viewModel: BCUIPageViewModel) {

    // First dispose all navigation subscriptions...
    disposables.dispose()
    disposables.clear()

    // Aand create a new disposables so that we do not subscribe again with disposed instance
    disposables = CompositeDisposable()

    navigationService.subscribeViewRequest(viewModel.navigationRequest)
    // The navigation service itself is cast to Disposable and added, so a service that is not
    // Disposable throws ClassCastException here. Disposing the set later disposes that service.
    disposables.add(navigationService as Disposable)
  }

  override fun onDestroy() {
    disposables.dispose()
    super.onDestroy()
  }
}

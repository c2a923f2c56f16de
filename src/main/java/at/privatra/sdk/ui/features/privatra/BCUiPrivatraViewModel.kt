/*
 * Connects the Privatra screen to the SDK's repositories: the init block registers providers, then
 * turns events from the PIN, tutorial, payment, web view and settings views into navigation
 * requests raised on navigationRequestSource. PIN lock state flows back out as Lock or Unlock
 * events posted to the notification repository. A reset reported by pinRepository posts the reset
 * event and shows a success dialog. The view observes navigationRequest, messageRequest and
 * permissionRequest, and onCleared locks the PIN and disposes every subscription plus any settings
 * provider added by initialize. On each change of foreground state, the latest lock state is
 * combined with it: going to the background, or coming to the foreground while unlocked, locks the
 * PIN, and coming to the foreground while locked calls toFirstView.
 */
package at.privatra.sdk.ui.features.privatra

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinChanged
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinForgot
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnShowPinInfo
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnError
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getCloseButton
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PaymentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ScanNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.SettingsNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables

import kotlinx.coroutines.launch

/**
 * Drives the Privatra screen: registers the SDK providers and turns repository streams into
 * navigation, message and permission requests. Constructing an instance registers providers with
 * BCUiSdk as a side effect. All subscriptions are held in disposables until onCleared.
 */
@Suppress("ComplexMethod","LongParameterList")
internal class BCUiPrivatraViewModel(
    private val context: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    private val settingsProvider: BCUiSettingsProvider,
    private val providerRepository: ProviderRepository,
    cardProvider: BCUiCardProvider,
    private val onboardingService: OnboardingService,
    private val pinService: PinService,
    private val lifecycleObserver: LifecycleObserver
) : ViewModel() {

    var progressService: ProgressService? = null

    // region Lifecycle & Data
    private val disposables = CompositeDisposable()
    // endregion

    // region ViewServices
    private val navigationRequestSource = ViewRequestImpl<NavigationRequest>()
    /**
     * The public read side of navigationRequestSource; this class raises every request through the
     * ViewRequestImpl field.
     */
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestSource

    /**
     * The same instance is handed to the location, camera and Bluetooth providers, so their
     * messages reach whoever observes messageRequest.
     */
    private val messageRequestSource = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRequestSource

    /**
     * Shared with the same three providers, so their permission prompts surface through
     * permissionRequest.
     */
    private val permissionRequestSource = ViewRequestImpl<PermissionRequest>()
    val permissionRequest: ViewRequest<PermissionRequest> = permissionRequestSource
    // endregion

    init {

        // region Providers
        BCUiSdk.setCardProvider(provider = cardProvider)
        // Location, camera and Bluetooth providers are built here from the application context and
        // this view model's request sources; the card and settings providers are injected.
        BCUiSdk.setLocationProvider(provider = BCUiLocationProviderImpl(
            context = context,
            permissionRequest = permissionRequestSource,
            messageRequest = messageRequestSource
        ))
        BCUiSdk.setCameraProvider(provider = BCUiCameraProviderImpl(
            context = context,
            permissionRequest = permissionRequestSource,
            messageRequest = messageRequestSource
        ))
        // The same settingsProvider is checked again in initialize, where extra menu items can be
        // attached if it is a BCUiSettingsProviderImpl.
        BCUiSdk.setSettingsProvider(provider = settingsProvider)
        BCUiSdk.setBluetoothProvider(provider = BCUiBluetoothProviderImpl(
            context = context,
            permissionRequest = permissionRequestSource,
            messageRequest = messageRequestSource
        ))
        // endregion

        // region Notifications

        disposables.add(
            notificationRepository
                .pinViewEvent
                .subscribeIO { event ->
                    when (event) {
                        // Forgot-PIN opens a titled web view sheet whose URL comes from
                        // getCustomString.
                        BCUiPinViewEventOnPinForgot -> openWebView(
                            context.getString(R.string.bcui_pinview_forgotPin_title),
                            context.getCustomString(R.string.bcui_pinview_forgotPin_url)
                        )
                        // The PIN info page opens without a title, so openWebView receives null.
                        BCUiPinViewEventOnShowPinInfo -> openWebView(null, context.getCustomString(R.string.bcui_numberpad_whypin_url))
                        BCUiPinViewEventOnPinCreated -> toTutorialView()
                        // After a PIN change, the user goes back instead of on to the payment
                        // view.
                        BCUiPinViewEventOnPinChanged -> navigationRequestSource.raise(BackNavigationRequest(true))
                        // Both the plain and the biometric verification lead to the same payment
                        // view.
                        BCUiPinViewEventOnPinVerifiedWithBiometrics, BCUiPinViewEventOnPinVerified -> toPaymentView()
                        else -> { }
                    }
                }
        )

        // Only the skip event leaves the tutorial from here; any other tutorial event is ignored.
        disposables.add(
            notificationRepository
                .tutorialEvent
                .subscribeIO { event -> if (event == BCUiTutorialEventOnSkip) this.toPaymentView() }
        )

        disposables.add(
            notificationRepository
                .paymentViewEvent
                .subscribeIO { event ->
                    when (event) {
                        is BCUiPaymentViewEventOnOpenPinView -> {
                            // The PIN is locked only for a plain open. Example: changePin=false,
                            // useBiometrics=false locks and then opens the PIN view;
                            // changePin=true leaves the lock state as it is.
                            if (!event.changePin && !event.useBiometrics) {
                                pinRepository.lock()
                            }
                            toPinView(event.changePin, event.useBiometrics)
                        }
                        // This only shows a confirmation; the reset itself runs when the user taps
                        // the reset action.
                        BCUiPaymentViewEventOnSdkResetClicked -> openResetSdkDialog()
                        else -> { }
                    }
                }
        )

        // Web view errors become a cancelable error sheet whose action dismisses the bottom
        // sheets.
        disposables.add(
            notificationRepository
                .webViewEvent
                .subscribeIO { event -> if (event is BCUiWebViewEventOnError) openError(event.errorType, true) }
        )

        // A settings item's page opens in a web view sheet; other settings events are ignored.
        disposables.add(
            notificationRepository
                .settingsViewEvent
                .subscribeIO { event -> if (event is BCUiSettingsViewEventOnLoad) openWebView(event.title, event.url) }
        )

        // endregion

        // region Pin
        disposables.add(
            pinRepository
                .isLocked
                .map { isLocked ->
                    when {
                        // Each emission of isLocked is mapped to an event and posted, so other
                        // views learn of every lock and unlock.
                        isLocked -> BCUiPrivatraViewEventLock
                        else -> BCUiPrivatraViewEventUnlock
                    }
                }
                .subscribeIO { privatraViewEvent -> notificationRepository.post(privatraViewEvent) }
        )

        // Each emission of didReset is handled in two steps, the event post first and then the
        // dialog.
        disposables.add(
            pinRepository
                .didReset
                .subscribeIO {
                    // The reset event carries event type ALL.
                    notificationRepository.post(BCUiPrivatraViewEventOnSdkReset)
                    // Closes any open bottom sheet and then shows the success dialog.
                    openResetSdkSuccessDialog()
                }
        )
        // endregion

        // region Lifecycle
        disposables.add(
            lifecycleObserver.isForeground
                .distinctUntilChanged()
                .withLatestFrom(pinRepository.isLocked)
                { isForeground, isLocked -> isForeground && isLocked }
                .map { isForegroundAndLocked -> isForegroundAndLocked.not() }
                .subscribeIO { didAuth -> if (didAuth) pinRepository.lock() else toFirstView() }
        )
        // endregion
    }

    /**
     * Hands additional items for the settings menu to the settings provider.
     */
    fun initialize(additionalSettingItems: List<BCCardMenuSectionItem>? = null) {
        // Any other provider type makes this a no-op: the items are dropped and no dispose action
        // is registered.
        val sdkSettingsProvider = settingsProvider as? BCUiSettingsProviderImpl
            ?: return
        // A null list is passed through as is.
        sdkSettingsProvider.additionalSettingItems = additionalSettingItems
        // Ties the provider's disposal to onCleared; each call to initialize adds one more dispose
        // action.
        disposables.add(Disposables.fromAction(sdkSettingsProvider::dispose))
    }

    override fun onCleared() {
        // Locking before disposing leaves the PIN locked once this view model is gone.
        pinRepository.lock()
        // This also runs the settings provider's dispose if initialize registered it.
        disposables.dispose()
        super.onCleared()
    }

    fun onPause() {
        // Every pause locks, so the next foreground transition sees a locked PIN and routes to the
        // first view.
        pinRepository.lock()
    }

    fun toFirstView() {
        // pinService chooses the first screen and raises it on the navigation source.
        pinService.toFirstView(navigationRequest = navigationRequestSource)
    }

    fun showSettings() {
        // The card menu is fetched and turned into settings inside viewModelScope, so the work is
        // cancelled if the view model is cleared first.
        viewModelScope.launch {
            navigationRequestSource.raise(SettingsNavigationRequest(cardRepository.createSettings(cardRepository.getCardMenu())))
        }
    }

    /**
     * The scanner opens over the wallet, whose view model closes it after a scan or a cancel.
     */
    fun showScan() {
        // With no camera provider nothing happens; if the permission is refused, the empty second
        // callback does nothing.
        providerRepository.cameraProvider?.requestCameraPermission({
            // The scan request goes to the payment view as a notification instead of being raised
            // here.
            notificationRepository.post(NavigationEventForPaymentView(ScanNavigationRequest))
        }, {})
    }

    /**
     * A null title is allowed and is passed on to the sheet request.
     */
    private fun openWebView(title: String?, url: String) {
        navigationRequestSource.raise(
            BottomSheetWebViewNavigationRequest(title, url)
        )
    }

    private fun openError(error: BCUiError, isCancelable: Boolean) {
        // The dialog's action dismisses every bottom sheet.
        val dialogModel = error.toDialogModel(context) {
            navigationRequestSource.raise(DismissBottomSheets)
        }
        // The error sheet has no title; isCancelable comes from the caller, and the web view error
        // path passes true.
        navigationRequestSource.raise(BottomSheetDialogNavigationRequest(null, dialogModel, isCancelable))
    }

    private fun openResetSdkDialog() {
        // The reset action uses the ERROR type.
        val resetAction = BCUiDialogModel.ActionModel(
            context.getCustomString(R.string.bcui_settings_resetApp),
            BCUiDialogModel.ActionModel.Type.ERROR
        )
        // resetSdk is called only from this action; the success dialog comes separately, from the
        // didReset subscription.
        resetAction.action = { settingsRepository.resetSdk() }
        // Cancel comes first and only dismisses the bottom sheets; reset is the second action.
        val dialogModel = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getCustomString(R.string.bcui_settings_resetAppDialog_title),
            text = context.getCustomString(R.string.bcui_settings_resetAppDialog_message),
            actions = listOf(
                context.getCancelButton { navigationRequestSource.raise(DismissBottomSheets) },
                resetAction
            )
        )
        // The confirmation sheet is titled with the same reset label used on the action.
        navigationRequestSource.raise(
            BottomSheetDialogNavigationRequest(
                context.getCustomString(R.string.bcui_settings_resetApp),
                dialogModel
            )
        )
    }

    private fun openResetSdkSuccessDialog() {
        // Dismissing first closes the confirmation sheet before the success dialog appears.
        navigationRequestSource.raise(DismissBottomSheets)
        val dialogModel = BCUiDialogModel(
            R.drawable.bcui_ic_success,
            R.color.privatra_blue,
            title = context.getCustomString(R.string.bcui_settings_resetAppDialog_success_title),
            text = context.getCustomString(R.string.bcui_settings_resetAppDialog_success_message),
            actions = listOf(context.getCloseButton { toFirstView() })
        )
        // The success dialog goes through messageRequest, not navigation; its close button returns
        // to the first view.
        messageRequestSource.raise(DialogRequest(dialogModel))
    }

    private fun toPaymentView() {
        // Every path to the payment view comes through here: PIN verified, tutorial skipped.
        navigationRequestSource.raise(PaymentNavigationRequest)
    }

    private fun toPinView(changePin: Boolean, useBiometrics: Boolean) {
        // Passes on the flags carried by the open-PIN payment view event.
        pinService.toFirstView(navigationRequestSource, changePin, useBiometrics)
    }

    /**
     * The tutorial is shown from inside viewModelScope, so it is cancelled with the view model.
     */
    private fun toTutorialView() {
        viewModelScope.launch {
            onboardingService.showTutorial(navigationRequestSource)
        }
    }
}

/*
 * The payment screen's view model turns SDK events into screen requests. In init it subscribes to
 * the notification repository's card, scan, settings, bottom-sheet, web-view, VAS, PrisaNo,
 * payment and navigation streams, and raises navigation and message requests on two sources that
 * the view observes. Scanned codes, codes handed in by URL scheme and mini-app payment parameters
 * all pass through processScannedCode. That method either asks for a Bluetooth connection or has
 * the card repository evaluate the code for the current card; handleQrCodeResult then picks a
 * browser, a sheet or a dialog. mCommerce requests from another app run through initMCommerce,
 * which arms a 15-minute timeout, picks or offers a payable account, and later ends with one of
 * the finish methods, each of which clears the stored URL-scheme state.
 */
package at.privatra.sdk.ui.features.payment

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteCard
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadExternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadInternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventNavigateToSettings
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventBluetoothConnectionRequest
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnRequestPayment
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnBluetoothButton
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnClose
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnScan
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventNavigateToSettings
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventNavigateToSettings
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnClose
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnError
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnLoad
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOverlayWebView
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnPayment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventNavigateToSettings
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getCloseButton
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.DismissRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigateToSettings
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PrisanoNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import app.payment.showAccountChooser
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * The class holds no view reference, so everything it wants shown goes out as a request on
 * navigationSource or messageSource.
 */
internal class BCUiPaymentViewModel(
    internal val context: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    private val onboardingService: OnboardingService,
) : ViewModel() {

    /**
     * Collects the subscriptions made in init and the chooser subscription from initMCommerce, so
     * onCleared can end them in one call.
     */
    private val disposables = CompositeDisposable()

   /**
    * Sheets, browser, back and settings navigation are raised here. The source is internal so
    * module code can raise on it, while the view reads it only through navigationRequest.
    */
   internal val navigationSource = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest>
        get() = navigationSource

    /**
     * Dialogs and their dismissal are raised here; the view reads them through messageRequest.
     */
    private val messageSource = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest>
        get() = messageSource

    var progressService: ProgressService? = null
    /**
     * Holds the mCommerce timeout from initMCommerce. It is disposed when a flow finishes, when a
     * new flow starts and in onCleared.
     */
    private var timerDisposable: Disposable? = null
    /**
     * The pending one-shot subscription for the account chooser's answer. A later initMCommerce
     * removes it from disposables, which also disposes it, so an old chooser cannot select an
     * account for a new request.
     */
    private var chooserDisposable: Disposable? = null
    private var mCommerceStarted: Boolean = false

    /**
     * The layout flags are set once in init. BehaviorRelay replays the latest value, so a view
     * that binds after construction still gets them.
     */
    val showCardHeader = BehaviorRelay.create<Boolean>()
    val showCardContainer = BehaviorRelay.create<Boolean>()
    val showFooterContainer = BehaviorRelay.create<Boolean>()

    /**
     * Read once at construction; init asks cardRepository again for the same check rather than
     * using this value.
     */
    val hasVasWebView = cardRepository.showVasWebView()

    val showCustomHeader = BehaviorRelay.create<Boolean>()
    val maximizeCustomHeader= BehaviorRelay.create<Boolean>()
    val showCustomFooter = BehaviorRelay.create<Boolean>()

    val isTestEnvironment: Boolean
    get() {
        return settingsRepository.isTestEnvironment
    }

    /**
     * Fed by the card repository's current-card-header stream from init. It is typed Any and
     * passes each header on as it comes.
     */
    val cardHeaderViewModel = BehaviorRelay.create<Any>()
    /**
     * Updated both when a card-changed event arrives and when an mCommerce account is selected.
     */
    val currentCardId = BehaviorRelay.create<String>()

    /**
     * Starts false; this class only ever sets it to true, on a VAS web view error event.
     */
    val isVasWebViewError: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * Emits when the VAS footer is to be loaded again: after the PIN was verified.
     */
    val reloadVasWebView: PublishRelay<Unit> = PublishRelay.create()

    /**
     * Any other PIN event is ignored. A verification by PIN or by biometrics makes
     * reloadVasWebView emit exactly once.
     */
    fun onPinViewEvent(event: BCUiPinViewEvent) {
        if (event is BCUiPinViewEventOnPinVerified || event is BCUiPinViewEventOnPinVerifiedWithBiometrics) {
            reloadVasWebView.accept(Unit)
        }
    }

    /**
     * The token SDK's card of the card that became current; null for the placeholder card.
     */
    fun getCardFor(card: BCUiCardViewEventOnCardChanged): BCCard? =
        cardRepository.getCardModel(card.cardId).blockingFirst()?.card

    /**
     * Blocks until the repository's id list emits, then returns the card's position in it. An id
     * not in the list gives -1, as indexOf does.
     */
    fun getIndexInCardSeriesFor(card: BCUiCardViewEventOnCardChanged): Int =
        cardRepository.getCardIds().blockingFirst().indexOf(card.cardId)

    /**
     * Blocks for the first emitted id list and returns its size; the card in the event plays no
     * part.
     */
    fun getCardCountInCardSeriesFor(card: BCUiCardViewEventOnCardChanged): Int =
        cardRepository.getCardIds().blockingFirst().size

    /**
     * The retailer is put into the fragment by format filling %1$s. For example, a base of
     * base/vas and a retailer of abc give base/vas#?retailer=abc.
     */
    suspend fun getVasWebViewUrl(): String {
        return "${cardRepository.getVasWebViewUrl()}#?retailer=%1\$s".format(settingsRepository.retailer)
    }

    /** Callback that brings the user back to the scanner. */
    private val openScanner: () -> Unit
        get() = { dismissOverlayViews() }

    /**
     * The stream subscriptions come before the onboarding-ready post and before any stored
     * URL-scheme code is processed, so events those steps post find their handlers already
     * subscribed.
     */
    init {
        disposables.add(
            cardRepository.getCurrentCardHeader()
                .map { cardHeader -> cardHeader }
                .subscribe(cardHeaderViewModel)
        )
        // USER_SCAN shows the card header and MERCHANT_SCAN shows the card container; any other
        // app type shows neither.
        showCardHeader.accept(cardRepository.getAppType() == BCUiSdkConfig.AppType.USER_SCAN)
        showCardContainer.accept(cardRepository.getAppType() == BCUiSdkConfig.AppType.MERCHANT_SCAN)
        // The footer container is needed when either the VAS web view or a custom footer will fill
        // it.
        showFooterContainer.accept(cardRepository.showVasWebView() || providerRepository.customLayoutProvider?.customFooter != null)

        showCustomHeader.accept(providerRepository.customLayoutProvider?.customHeader != null)
        // The custom header is maximized only when it exists and nothing else takes the footer:
        // there is no custom footer and no VAS web view.
        maximizeCustomHeader.accept(providerRepository.customLayoutProvider?.customHeader != null &&
                providerRepository.customLayoutProvider?.customFooter == null &&
                !cardRepository.showVasWebView())
        // The VAS web view wins over a custom footer. With both present, showFooterContainer is
        // true but showCustomFooter is false.
        showCustomFooter.accept(providerRepository.customLayoutProvider?.customFooter != null && !cardRepository.showVasWebView())

        // Each stream is handled by its own method through subscribeIO. The card-view stream gets
        // a second, filtered subscription below for delete events.
        disposables.add(notificationRepository.cardViewEvent.subscribeIO(::updateCardView))
        disposables.add(notificationRepository.scanViewEvent.subscribeIO(::handleScannerResult))
        disposables.add(notificationRepository.settingsViewEvent.subscribeIO(::handleSettingsViewEvent))
        disposables.add(notificationRepository.bottomSheetViewEvent.subscribeIO(::handleBottomSheetViewEvent))
        disposables.add(notificationRepository.webViewEvent.subscribeIO(::handleWebViewEvent))
        disposables.add(notificationRepository.vasWebViewEvent.subscribeIO(::handleVasWebViewEvent))
        disposables.add(notificationRepository.prisanoViewEvent.subscribeIO(::handlePrisanoViewEvent))
        // The accounts of an mCommerce request are offered in a chooser sheet (its fragment is
        // made on the main thread).
        disposables.add(
            notificationRepository.paymentViewEvent.ofType(BCUiPaymentViewEventShowPaymentAccount::class.java)
                .subscribeMain { showAccountChooser(it.accounts) }
        )

        // Each navigation event is cast to NavigationEventForPaymentView, and the request it wraps
        // is raised again on navigationSource.
        disposables.add(notificationRepository.navigationEvent.map { event -> (event as NavigationEventForPaymentView).navigationRequest }.subscribeIO { event -> raiseNavigationEvent(event) })
        // Delete events are handled here rather than in updateCardView, whose when sends them to
        // its else branch.
        disposables.add(
            notificationRepository.cardViewEvent
                .filter { event -> event is BCUiCardViewEventOnDeleteCard }
                .subscribeIO { event ->
                    val deleteEvent = event as BCUiCardViewEventOnDeleteCard
                    openDeleteCardDialog(deleteEvent.cardId, deleteEvent.title, deleteEvent.message, deleteEvent.buttonTitle)
                }
        )

        // Posted only after every subscription above exists.
        notificationRepository.post(BCUiPaymentViewEventPaymentOnboardingReady)

        // A promo code handed in by URL scheme is evaluated like a scan. The stored URL-scheme
        // state is then cleared so the code is not processed again.
        settingsRepository.promoCode?.let {
            processScannedCode(it)
            settingsRepository.clearUrlScheme()
        }
        // Lookup data gets the same treatment as a promo code: it is processed once, then the
        // URL-scheme state is cleared.
        settingsRepository.lookupData?.let {
            processScannedCode(it)
            settingsRepository.clearUrlScheme()
        }

        // Only a VAS request's code is processed at construction. Barcode and payment requests
        // wait for initMCommerce, which returns early for VAS requests.
        val mCommerceData = settingsRepository.mCommerceData
        if (mCommerceData != null && mCommerceData.requestType == MCommerceData.RequestType.VAS_REQUEST) {
            mCommerceData.code?.let {
                processScannedCode(it)
                settingsRepository.clearUrlScheme()
            }
        }
    }

    /**
     * Ending the subscriptions and the timeout here keeps any handler, and the 15-minute clear,
     * from running after the view model is gone.
     */
    override fun onCleared() {
        disposables.dispose()
        timerDisposable?.dispose()
        super.onCleared()
    }

    /**
     * The dialog has one Continue action, styled as an error or as primary. Tapping it runs
     * dismissOverlayViews, which closes the dialog and sheets and reloads the cards.
     */
    private fun showResultDialog(title: String?, message: String?, isError: Boolean) {
        val action = BCUiDialogModel.ActionModel(
            context.getString(R.string.bcui_button_continue),
            if (isError) BCUiDialogModel.ActionModel.Type.ERROR else BCUiDialogModel.ActionModel.Type.PRIMARY
        )
        action.action = {
            dismissOverlayViews()
        }
        val dialog = BCUiDialogModel(
            if (isError) R.drawable.bcui_ic_error else R.drawable.bcui_ic_success,
            R.color.privatra_blue,
            title = title,
            text = message,
            actions = listOf(action)
        )
        messageSource.raise(DialogRequest(dialog))
    }

    /**
     * The error's dialog model is given dismissOverlayViews as its closing action. The title and
     * clearLastBackStackEntry are passed into the request unchanged.
     */
    private fun openBottomSheetDialog(title: String? = null, bcuiError: BCUiError, clearLastBackStackEntry: Boolean = false) {
        val errorModel = bcuiError.toDialogModel(context)
        {
            dismissOverlayViews()
        }
        val event = BottomSheetDialogNavigationRequest(title, errorModel, clearLastBackStackEntry)
        navigationSource.raise(event)
    }

    /**
     * isVasWebView is true only when handleQrCodeResult opens a mini-app URL; the request's last
     * two flags are always false from here.
     */
    private fun openBottomSheetWebView(title: String? = null, url: String, isVasWebView: Boolean = false) {
        val event = BottomSheetWebViewNavigationRequest(title, url, isVasWebView, false, false)
        navigationSource.raise(event)
    }

    /**
     * Unlike openBottomSheetWebView, this builds the VAS fragment itself, starts its load and
     * wraps it in a BottomSheetModel. Callers pass a height percentage as titleRes: 95, or the
     * overlay event's heightInPercent. A null title becomes an empty string.
     */
    private fun openMiniAppWebView(url: String, title: String?, titleRes: Int, requestId: String?) {
        val model = BottomSheetModel(titleRes, title ?: "")
        val fragment = BCUiVasWebViewFragment.createInstance(requestId, true)
        fragment.load(url)
        model.content = fragment
        navigationSource.raise(BottomSheetNavigationRequest(model))
    }

    /**
     * The first callback passed to requestBluetooth posts a connection request that
     * handlePrisanoViewEvent turns into the PrisaNo sheet; the second callback does nothing.
     */
    private fun requestBluetoothConnection(ssid: String?) {
        // Requires config to be set; with PrisaNo disabled the connect code is ignored.
        if (settingsRepository.config!!.enablePrisaNo != true) {
            return
        }
        // With PrisaNo enabled, a missing bluetooth provider is an error.
        val prisanoProvider = providerRepository.bluetoothProvider ?: throw Exception("Bluetooth provider not set!")

        prisanoProvider.requestBluetooth(
            {
                notificationRepository.post(BCUiPrisanoViewEventBluetoothConnectionRequest(ssid))
            }, {}
        )
    }

    /**
     * Chooses between two paths. A code containing /connect? is a Bluetooth connect link; any
     * other code goes to the card repository for the currently selected card.
     */
    private fun processScannedCode(code: String, miniAppId: String? = null, keepMiniAppOpen: Boolean = false) {
        if (code.contains("/connect?")) {
            if (code.contains("/connect?")) {
                // For example, a code ending in /connect?ssid=abc yields abc, ssid=MANUAL yields
                // null, and a code with no ssid parameter also passes null.
                val url = Uri.parse(code)
                val ssid = url.getQueryParameter("ssid")
                // "manual" means the user picks the connection himself
                requestBluetoothConnection(if (ssid.equals("manual", ignoreCase = true)) null else ssid)
            }
        } else {
            // evaluate the code once for the currently selected card
            val obs = cardRepository.getCurrentCardIdRx().take(1).subscribeIO { cardId ->
                viewModelScope.launch {
                    // take(1) means a single card id is used. Only a BCTokenException from
                    // processQrCode turns into the invalid-code dialog; a mini-app id is passed
                    // only for mini-app payments.
                    try {
                        handleQrCodeResult(cardRepository.processQrCode(cardId, code, miniAppId ?: ""))
                    } catch (e: BCTokenException) {
                        onUnknownBarcodeScanned()
                    }
                }
            }
            // Kept in disposables so that clearing the view model stops the evaluation if the card
            // id has not arrived yet.
            disposables.add(obs)
        }
    }

    /**
     * cancelMCommerce, onMCommerceSuccess and onMCommerceError end the same way. Each answers the
     * requesting app through the stored mCommerce data, clears the URL-scheme state and stops the
     * timeout. Without mCommerce data, only the clear and the disposal happen.
     */
    fun cancelMCommerce(activity: Activity) {
        val mCommerceData = settingsRepository.mCommerceData
        mCommerceData?.finishWithCancel(activity)
        settingsRepository.clearUrlScheme()
        timerDisposable?.dispose()
    }

    /**
     * The token and barcode are handed to the requesting app through finishWithSuccess.
     */
    fun onMCommerceSuccess(activity: Activity, token: String, barcode: String) {
        val mCommerceData = settingsRepository.mCommerceData
        mCommerceData?.finishWithSuccess(activity, token, barcode)
        settingsRepository.clearUrlScheme()
        timerDisposable?.dispose()
    }

    /**
     * The UI error reaches the requesting app as a BCTokenException that carries the error's
     * message.
     */
    fun onMCommerceError(activity: Activity, error: BCUiError) {
        val mCommerceData = settingsRepository.mCommerceData
        mCommerceData?.finishWithError(activity, BCTokenException(error.message))
        settingsRepository.clearUrlScheme()
        timerDisposable?.dispose()
    }

    /**
     * Called with the only account, or with the account picked in the chooser. Open sheets close
     * first; when no mCommerce data is stored, nothing else happens.
     */
    private fun selectPayableAccount(payableAccount: BCUiPayableAccount) {
        // close accounts chooser bottom sheet
        navigationSource.raise(DismissBottomSheets)

        val mCommerceData = settingsRepository.mCommerceData
        if (mCommerceData != null) {
            // mark selected account as active
            notificationRepository.post(BCUiCardViewEventOnCardChanged(payableAccount.cardId))
            currentCardId.accept(payableAccount.cardId)

            when (mCommerceData.requestType) {
                MCommerceData.RequestType.BARCODE_REQUEST -> {
                    // The price must be a whole number. For example, 12 gives 12, while 12.50 or a
                    // missing price gives 0. The currency defaults to EUR and the merchant to an
                    // empty string.
                    val amount = try {
                        mCommerceData.price?.toInt() ?: 0
                    } catch (e: NumberFormatException) {
                        0
                    }
                    cardRepository.onMCommerceBarcodeRequest(
                        PaymentModel(amount, Currency(mCommerceData.currencyCode ?: "EUR", null), mCommerceData.merchant ?: "")
                    )
                }
                // A payment request's code is evaluated like a scan for the current card, after
                // the chosen account was announced as the current card.
                MCommerceData.RequestType.PAYMENT_REQUEST -> {
                    mCommerceData.code?.let { processScannedCode(it) }
                }
                else -> Unit
            }
        }
    }

    /**
     * VAS requests return here because init already processed them. Otherwise the method branches
     * on the number of payable accounts: one is selected at once, several open the chooser, and
     * none shows a dialog. A missing card provider throws, and nothing happens when no mCommerce
     * data is stored.
     */
    fun initMCommerce(activity: Activity) {
        val mCommerceData = settingsRepository.mCommerceData
        if (mCommerceData?.requestType == MCommerceData.RequestType.VAS_REQUEST) {
            return
        }

        mCommerceStarted = false
        settingsRepository.mCommerceData?.let { currentMCommerceData ->
            timerDisposable?.dispose()
            // The previous timer is disposed first, so only one timeout runs. If the flow has not
            // finished after 15 minutes, the stored URL-scheme state is cleared.
            timerDisposable = Observable.timer(15, TimeUnit.MINUTES)
                .subscribe { settingsRepository.clearUrlScheme() }
            val accounts = providerRepository.cardProvider?.payableAccounts ?: throw Exception("Card provider not set!")

            if (accounts.isNotEmpty()) {
                // pre-select account when there is just 1 account to choose
                if (accounts.size == 1) {
                    // Both the single-account and the multi-account branches set
                    // clearUrlSchemeOnBackground before going on.
                    settingsRepository.clearUrlSchemeOnBackground = true
                    selectPayableAccount(accounts.first())
                    return
                }
                settingsRepository.clearUrlSchemeOnBackground = true

                // popup account chooser for selecting the payment card
                chooserDisposable?.let { disposables.remove(it) }
                // Only the first chooser selection counts. An index outside the list is ignored;
                // for example, with 3 accounts, index 3 gives null and no account is selected.
                disposables.add(
                    notificationRepository.genericChooserViewEvent.take(1).subscribeIO { event ->
                        accounts.getOrNull((event as GenericChooserViewEventOnSelected).index)?.let { selectPayableAccount(it) }
                    }.also { chooserDisposable = it },
                )

                // The chooser request goes out on the payment event stream, which init subscribes
                // to on the main thread to call showAccountChooser.
                viewModelScope.launch {
                    notificationRepository.post(BCUiPaymentViewEventShowPaymentAccount(accounts))
                }

                return
            }

            // no card can pay the request: a dialog tells so (without any card it offers the onboarding); its
            // Cancel or Close answers the requesting app's error link
            val endFlow = {
                currentMCommerceData.finishWithError(
                    activity,
                    BCTokenException(context.getCustomString(R.string.bcui_urlScheme_noCards_message))
                )
                settingsRepository.clearUrlScheme()
            }
            // If the token manager holds no cards at all, the dialog offers onboarding. If cards
            // exist but none can pay, the dialog has only Close. Both run endFlow when dismissed
            // that way.
            val dialog = if (BCTokenManager.Instance.get().getCards(null).isEmpty()) {
                noCardsDialog(endFlow)
            } else {
                BCUiDialogModel(
                    R.drawable.bcui_ic_error,
                    R.color.privatra_blue,
                    title = context.getCustomString(R.string.bcui_error_urlScheme_noPayableCards_title),
                    text = context.getCustomString(R.string.bcui_error_urlScheme_noPayableCards_message),
                    actions = listOf(context.getCloseButton(onClick = endFlow))
                )
            }
            messageSource.raise(DialogRequest(dialog))
        }
    }

    /**
     * Event types not listed here go to the else branch; delete events are among them and are
     * handled by the filtered subscription in init.
     */
    private fun updateCardView(cardViewEvent: BCUiCardViewEvent) {
        when (cardViewEvent) {
            is BCUiCardViewEventOnCardChanged -> currentCardId.accept(cardViewEvent.cardId)
            is BCUiCardViewEventOnLoadInternal -> openBottomSheetWebView(cardViewEvent.title, cardViewEvent.url)
            is BCUiCardViewEventOnLoadExternal -> openExternalBrowser(cardViewEvent.url)
            // the result of a payment a mini-app in a sheet asked for opens in a sheet, 95 % high
            is BCUICardViewEventOnOverlayMiniAppResult -> openMiniAppWebView(cardViewEvent.resultUrl, null, 95, null)
            // A new barcode is fetched once the PIN is entered again.
            BCUiCardViewEventOnReloadBarcode -> notificationRepository.post(BCUiPaymentViewEventOnOpenPinView())
            // Onboarding cancel reuses the delete-card dialog with its own texts.
            is BCUiCardViewEventOnCancelOnboarding -> openDeleteCardDialog(
                cardViewEvent.cardId,
                context.getString(R.string.bcui_onboarding_cancel_title),
                context.getString(R.string.bcui_onboarding_cancel_message),
                context.getString(R.string.bcui_onboarding_cancel_button_confirm)
            )
            else -> Unit
        }
    }

    /**
     * Settings requests from the settings, bottom-sheet, web-view and VAS web-view streams all end
     * here.
     */
    private fun raiseNavigateToSettingsEvent() {
        navigationSource.raise(NavigateToSettings)
    }

    // the scanner shows over this screen: a scan or a cancel closes it, its Bluetooth button asks for a machine
    private fun handleScannerResult(scanViewEvent: BCUiScanViewEvent) = when {
        // The scan is processed first, then back navigation closes the scanner. A close also
        // dismisses overlays before navigating back.
        scanViewEvent is BCUiScanViewEventOnScan -> processScannedCode(scanViewEvent.code).also { navigationSource.raise(BackNavigationRequest()) }
        scanViewEvent == BCUiScanViewEventOnClose -> dismissOverlayViews().also { navigationSource.raise(BackNavigationRequest()) }
        scanViewEvent == BCUiScanViewEventOnBluetoothButton -> requestBluetoothConnection(null)
        else -> Unit
    }

    /**
     * NavigateToSettings is the only settings event that has an effect here.
     */
    private fun handleSettingsViewEvent(settingsViewEvent: BCUiSettingsViewEvent) = when {
        settingsViewEvent == BCUiSettingsViewEventNavigateToSettings -> raiseNavigateToSettingsEvent()
        else -> Unit
    }

    /**
     * PrisaNo event types other than these three are ignored.
     */
    private fun handlePrisanoViewEvent(prisanoViewEvent: BCUiPrisanoViewEvent) {
        if (prisanoViewEvent is BCUiPrisanoViewEventOnError) {
            // The error sheet has no title and keeps the last back-stack entry.
            openBottomSheetDialog(bcuiError = prisanoViewEvent.error)
        } else if (prisanoViewEvent is BCUiPrisanoViewEventBluetoothConnectionRequest) {
            // The ssid is null when the connect link said manual, or when the request came from
            // the scanner's Bluetooth button.
            navigationSource.raise(PrisanoNavigationRequest(context.getString(R.string.bcui_prisaNo_accountchooserview_title), prisanoViewEvent.ssid))
        } else if (prisanoViewEvent is BCUiPrisanoViewEventOnRequestPayment) {
            // the card's payment page asks for it: the PrisaNo sheet closes
            navigationSource.raise(DismissBottomSheets)
        }
    }

    /**
     * Only NavigateToSettings from a bottom sheet has an effect here.
     */
    private fun handleBottomSheetViewEvent(bottomSheetViewEvent: BottomSheetViewEvent) {
        if (bottomSheetViewEvent == BottomSheetViewEventNavigateToSettings) {
            raiseNavigateToSettingsEvent()
        }
    }

    /**
     * Only NavigateToSettings from the web view has an effect here.
     */
    private fun handleWebViewEvent(webViewEvent: BCUiWebViewEvent) {
        if (webViewEvent == BCUiWebViewEventNavigateToSettings) {
            raiseNavigateToSettingsEvent()
        }
    }

    /**
     * The checks are separate ifs, so each event is tested against all of them. An overlay request
     * passes its height percentage and its options as the sheet's title resource and request id.
     */
    private fun handleVasWebViewEvent(webViewEvent: BCUiVasWebViewEvent) {
        if (webViewEvent == BCUiVasWebViewEventNavigateToSettings) {
            raiseNavigateToSettingsEvent()
        }
        if (webViewEvent is BCUiVasWebViewEventOnPayment) processMiniAppData(webViewEvent.paymentParams, webViewEvent.isOverlayWebView)
        if (webViewEvent is BCUiVasWebViewEventOnOverlayWebView) openMiniAppWebView(webViewEvent.url, webViewEvent.title, webViewEvent.heightInPercent, webViewEvent.options)
        if (webViewEvent == BCUiVasWebViewEventOnClose) dismissOverlayViews()
        // a mini-app's own page opens in the browser or the SDK's web view sheet; its failed page shows the error
        if (webViewEvent is BCUiVasWebViewEventOnLoad) if (webViewEvent.loadExternal) openExternalBrowser(webViewEvent.url) else openBottomSheetWebView(url = webViewEvent.url)
        // The flag is never reset to false in this class.
        if (webViewEvent is BCUiVasWebViewEventOnError) isVasWebViewError.accept(true)
    }

    /**
     * Forwards requests unwrapped from the navigation event stream to the view.
     */
    private fun raiseNavigationEvent(navigationRequest: NavigationRequest) {
        navigationRequest.let { this.navigationSource.raise(it) }
    }

    /**
     * The common return to the scanner: the dialog is dismissed, sheets close, and the cards are
     * reloaded so their state is current.
     */
    private fun dismissOverlayViews() {
        messageSource.raise(DismissRequest)
        navigationSource.raise(DismissBottomSheets)
        cardRepository.reloadCards()
    }

    /**
     * Result actions not handled here are ignored, as is a null url for WEBVIEW or
     * WEBVIEW_INTERNAL.
     */
    private fun handleQrCodeResult(result: BCTokenQRCodeResponse) {
        when (result.action) {
            BCTokenQRCodeResponse.QRCodeAction.WEBVIEW -> result.url?.let { openExternalBrowser(it) }
            // The miniAppId is stored first, because processMiniAppData later passes it along with
            // a mini-app's payment code.
            BCTokenQRCodeResponse.QRCodeAction.WEBVIEW_INTERNAL -> {
                settingsRepository.miniAppId = result.miniAppId
                // When an active card is required, a card provider that cannot pay gets the
                // onboarding dialog instead of the sheet, and a missing card provider opens
                // nothing.
                if (result.activeCardRequired) {
                    providerRepository.cardProvider?.let { cardProvider ->
                        if (cardProvider.canPay) {
                            result.url?.let { openBottomSheetWebView(null, it, true) }
                        } else {
                            // a card is required, so offer the onboarding
                            messageSource.raise(DialogRequest(noCardsDialog()))
                        }
                    }
                } else {
                    result.url?.let { openBottomSheetWebView(null, it, true) }
                }
            }
            BCTokenQRCodeResponse.QRCodeAction.SUCCESS -> showResultDialog(result.title, result.message, false)
            // During an mCommerce flow, the error goes out as a card-view event carrying the
            // message instead of a dialog on this screen.
            BCTokenQRCodeResponse.QRCodeAction.ERROR -> {
                if (settingsRepository.mCommerceData != null) {
                    notificationRepository.post(BCUICardViewEventOnMCommerceError(BCUiGenericError(result.message)))
                } else {
                    showResultDialog(result.title, result.message, true)
                }
            }
            else -> Unit
        }
    }

    /** No card can pay: the dialog offers the onboarding beside Cancel, which runs [onCancel]. */
    private fun noCardsDialog(onCancel: (() -> Unit)? = null): BCUiDialogModel {
        // Cancel runs onCancel. initMCommerce passes its endFlow; handleQrCodeResult passes
        // nothing. The onboarding button starts the onboarding service.
        val onboardingAction = BCUiDialogModel.ActionModel(
            context.getString(R.string.bcui_urlScheme_button_startOnboarding_title),
            BCUiDialogModel.ActionModel.Type.PRIMARY
        )
        onboardingAction.action = {
            onboardingService.startOnboarding()
        }
        return BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getCustomString(R.string.bcui_urlScheme_noCards_title),
            text = context.getCustomString(R.string.bcui_urlScheme_noCards_message),
            actions = listOf(context.getCancelButton(onCancel), onboardingAction)
        )
    }

    /**
     * Shown when the token SDK rejects a code. Close runs openScanner, which is
     * dismissOverlayViews.
     */
    private fun onUnknownBarcodeScanned() {
        val dialog = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getCustomString(R.string.bcui_error_qrCodeInvalid_title),
            text = context.getCustomString(R.string.bcui_error_qrCodeInvalid_message),
            actions = listOf(context.getCloseButton { openScanner() })
        )
        messageSource.raise(DialogRequest(dialog))
    }

    /**
     * Serves both card deletion and onboarding cancellation. The confirm button is styled as an
     * error and calls removeCard; Cancel keeps the card.
     */
    private fun openDeleteCardDialog(cardId: String, title: String, message: String, buttonTitle: String) {
        val deleteAction = BCUiDialogModel.ActionModel(buttonTitle, BCUiDialogModel.ActionModel.Type.ERROR)
        deleteAction.action = {
            removeCard(cardId)
        }
        val dialog = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = title,
            text = message,
            actions = listOf(context.getCancelButton(), deleteAction)
        )
        messageSource.raise(DialogRequest(dialog))
    }

    /**
     * Raised for WEBVIEW results, for card links marked external and for mini-app pages loaded
     * externally.
     */
    private fun openExternalBrowser(url: String) {
        navigationSource.raise(ExternalBrowserRequest(url))
    }

    /**
     * A missing card provider throws. When the provider can pay, the MiniAppData is stored in
     * settings and its code is evaluated with the miniAppId saved by handleQrCodeResult. Otherwise
     * a dialog offers onboarding.
     */
    private fun processMiniAppData(code: String, keepMiniAppOpen: Boolean) {
        val cardProvider = providerRepository.cardProvider ?: throw Exception("Card provider not set!")
        if (cardProvider.canPay) {
            val miniAppData = MiniAppData(code, keepMiniAppOpen)
            settingsRepository.miniAppData = miniAppData
            processScannedCode(miniAppData.code, settingsRepository.miniAppId, miniAppData.keepMiniAppOpen)
        } else {
            // mini apps need a card, so offer the onboarding
            val onboardingAction = BCUiDialogModel.ActionModel(
                context.getCustomString(R.string.bcui_miniapp_onboardingError_button),
                BCUiDialogModel.ActionModel.Type.PRIMARY
            )
            onboardingAction.action = {
                onboardingService.startOnboarding()
            }
            val dialog = BCUiDialogModel(
                R.drawable.bcui_ic_error,
                R.color.privatra_blue,
                title = context.getCustomString(R.string.bcui_miniapp_onboardingError_title),
                text = context.getCustomString(R.string.bcui_miniapp_onboardingError_message),
                actions = listOf(context.getCancelButton(), onboardingAction)
            )
            messageSource.raise(DialogRequest(dialog))
        }
    }

    /**
     * The reload runs whether the removal succeeded or threw, since any Exception is caught and
     * dropped.
     */
    private fun removeCard(cardId: String) {
        viewModelScope.launch {
            try {
                cardRepository.removeCard(cardId)
            } catch (e: Exception) {
                // A failed removal is ignored; the reload below shows the current state
            }
            // Reload the cards afterwards so the current status of the card is shown to the user
            cardRepository.reloadCards()
        }
    }

    companion object

}

/*
 * Keeps the wallet's cards as an ordered map from card id to CardModel in a relay, and turns
 * token-manager callbacks and PIN, card and vending-machine view events into card syncs, barcode
 * fetches and per-card payment states. A sync first loads offline cards and then the server's
 * list. updateCards merges each list into the existing models, and fetchBarcodes then loads
 * missing barcodes one run at a time under a mutex. A 10-second interval retries failed barcodes
 * and marks expired ones. Every payment request passes through applyPaymentState, which selects
 * the card, locks the wallet and posts confirmation events; the stored PaymentModel's actions then
 * approve or cancel through the token manager. Most observers read cardModelsSubject, and
 * re-accepting the same map is how in-place changes to models reach them.
 */
package at.privatra.sdk.ui.business.card

import android.content.Context
import android.os.CountDownTimer
import app.card.continuation.CardHeaderMapper
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCMerchantTokenMessage
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCTransactionType
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BCUiPrisanoPaymentData
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.BarcodeStateLoading
import at.privatra.sdk.ui.business.models.BarcodeStateNotLoaded
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentState
import at.privatra.sdk.ui.business.models.PaymentStateCancelled
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenCancelled
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.business.models.toPayableAccount
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnConfirmPayment
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnLastCardDeleted
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnMerchantTokenStateUpdated
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingCompleted
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentFailed
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentSuccessful
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationFinished
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationRequired
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnBarcodeSyncCompleted
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnlineBarcodeSyncCompleted
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnRequestPayment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnSuccess
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.rx.Nullable
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import app.card.continuation.CardLoadState
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Construction alone starts the work: init registers the payment callback on tokenManager,
 * subscribes to the view-event streams and starts the periodic barcode interval, so nothing else
 * has to be called first.
 */
internal class CardRepositoryImpl(
    private val context: Context,
    internal val tokenManager: BCTokenManager,
    private val notificationRepository: NotificationRepository,
    private val settingsRepository: SettingsRepository,
    private val notificationService: NotificationService,
    private val providerRepository: ProviderRepository,
    private val deviceService: DeviceService
) : CardRepository {

    /**
     * 20_000 ms gives a 20 s window. Approving or declining a merchant token waits this long for
     * onMerchantTokenUpdate before the card shows the timeout error.
     */
    private val MERCHANT_TOKEN_TIMEOUT_MS =
        20_000L

    /**
     * Fails a pending merchant token request once the timeout has passed.
     */
    private val MERCHANT_TOKEN_COUNTDOWN = object : CountDownTimer(
        MERCHANT_TOKEN_TIMEOUT_MS,
        1_000L
    ) {
        // Ticks arrive every 1_000 ms but do nothing; only onFinish acts.
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            // Acts only while a merchant token request is pending. onMerchantTokenUpdate clears
            // the id and cancels the timer, which turns this into a no-op.
            pendingMerchantTokenCardId?.let { cardId ->
                val paymentModel = createPaymentModel(
                    amount = Int.MIN_VALUE,
                    currencyCode = null,
                    currencySymbol = null,
                    merchant = context.getString(R.string.bcui_merchantTokenRequest_timeout_header),
                    footer = context.getString(R.string.bcui_merchantTokenRequest_timeout_footer)
                )
                // Selects the card and locks the wallet with the confirmation flag false, since an
                // error state is neither kind of confirm. It also posts
                // BCUICardViewEventOnUserConfirmationFinished.
                applyPaymentState(
                    cardId,
                    PaymentStateError(paymentModel, true)
                )
                // Cleared so that a later finish with no new request in between does nothing.
                this@CardRepositoryImpl.pendingMerchantTokenCardId = null
                // getCurrentContractId now refers to the timed-out card, because applyPaymentState
                // has just selected it.
                sendNotificationOnPaymentFailed()
            }
        }
    }

    /**
     * Set to true at the start of every syncCards. The first successful online sync leaves it
     * true. Later successful syncs and any failed online fetch set it back to false.
     */
    private val loadingSubject = BehaviorRelay.createDefault(false)

    /**
     * Map of cards to remember id -> model
     */
    private val cardModelsSubject = BehaviorRelay.createDefault<MutableMap<String, CardModel>>(linkedMapOf())

    /**
     * List of card IDs
     *
     * Emits a new value every time the card models change
     */
    private val cardIdsFlow: Observable<List<String?>> =
        cardModelsSubject
            .map<List<String?>> {
                // Keys are copied in the map's insertion order, which for maps built by
                // updateCards is the order of the synced card list. Example: online cards [A, B]
                // emit ["A", "B"], or ["DEFAULT_CARD"] when the list is empty.
                ArrayList(it.keys)
            }

    /**
     * Current selected card / or last card that showed a state during handling
     */
    private val currentCardIdSubject = BehaviorRelay.create<String>()
    /**
     * Read-only view of the selection. It emits nothing until selectCard first runs, because the
     * relay has no default.
     */
    private val currentCardIdRx: Observable<String> = currentCardIdSubject

    /**
     * Index of the currently selected card in the card IDs
     */
    private val currentCardIndexSubject = BehaviorRelay.createDefault(tokenManager.lastCardIndex)

    /**
     * List of payable accounts built from the card models
     */
    private val payableAccountsFlow: Observable<List<BCUiPayableAccount>> =
        cardModelsSubject
            .map { models ->
                models.values.filter { it.canPay() }.mapNotNull { it.card }.map { it.toPayableAccount() }
            }
            .onErrorReturn { emptyList() }

    /**
     * Wallet State
     */
    private val walletStateSubject = BehaviorRelay.createDefault<Any>(WalletStateUnlocked)
    /**
     * Starts as WalletStateUnlocked. Payment states, merchant token approval and expired barcodes
     * push WalletStateLocked. A PaymentModel's cancelledAction, and any PIN event through
     * resetCardModels, push WalletStateUnlocked again.
     */
    private val walletStateFlow: Observable<Any> = walletStateSubject

    /**
     * Header of the current card
     */
    private val currentCardHeaderSubject = BehaviorRelay.createDefault(Nullable<Any>(null))
    /**
     * Starts with an empty Nullable, so a subscriber gets a value before any card is selected.
     */
    private val currentCardHeaderFlow: Observable<Nullable<Any>> = currentCardHeaderSubject

    /**
     * Fed only by reloadCards, and it only triggers a sync.
     */
    private val reloadSubject = PublishRelay.create<Unit>()
    /**
     * Fed by PIN created or verified events. Each emission both re-emits the models and starts a
     * sync.
     */
    private val ioSubject = PublishRelay.create<Unit>()

    /**
     * Becomes false on the first successful online sync. getAndSet makes only that one sync skip
     * clearing the loading flag.
     */
    private val firstSyncPending = AtomicBoolean(true)

    /** Barcodes are fetched by one run at a time, so a sync completes only after every barcode it needs. */
    private val barcodeFetch = Mutex()

    /**
     * shouldAutoStartOnboarding suspends until this reaches ONLINE_CARDS or ONLINE_CARDS_FAILED. A
     * PIN event resets it to NOT_STARTED, and fetchBarcodes moves NOT_STARTED to OFFLINE_CARD.
     */
    private val cardsSyncStatus = MutableStateFlow(CardLoadState.NOT_STARTED)

    /**
     * Card ID that triggered the merchant token request
     */
    private var pendingMerchantTokenCardId: String? = null

    init {
        // Registered before any subscription, so token-manager payment callbacks already find this
        // repository's handlers.
        setupPayment()

        // The header of the selected card, whose enabled icons a locked wallet disables. No
        // header is pushed until a card id has been selected, because currentCardIdSubject has no
        // default.
        Observable.combineLatest(
            getWalletState().distinctUntilChanged(),
            Observable.combineLatest(
                currentCardIdSubject.distinctUntilChanged(),
                cardModelsSubject,
                CardHeaderMapper(this, 0)
            ),
            CardHeaderMapper(this, 1)
        )
            .subscribeMain {
                // The combined value is stored in the header relay by an unchecked cast to
                // Nullable<Any>.
                @Suppress("UNCHECKED_CAST")
                currentCardHeaderSubject.accept(it as Nullable<Any>)
            }

        ioSubject.subscribeIO {
            // Re-emits the current map so views redraw after the wallet is unlocked. It does
            // nothing while tokenManager reports the wallet as locked.
            updateCardModels()
        }

        // Reload requests trigger a full card sync
        Observable.merge(reloadSubject, ioSubject)
            .timeInterval(TimeUnit.MILLISECONDS)
            .subscribeIO {
                // timeInterval only wraps each emission with its elapsed time, which is ignored.
                // Every reload or PIN emission launches its own syncCards, so two syncs can
                // overlap; only their barcode fetching is serialised by the mutex.
                GlobalScope.launch { syncCards() }
            }

        // Periodically retries barcodes that are not loaded yet
        Observable.interval(0L, 10_000L, TimeUnit.MILLISECONDS, Schedulers.io())
            .withLatestFrom(
                cardModelsSubject,
                BiFunction<Long, MutableMap<String, CardModel>, MutableMap<String, CardModel>> { _, models -> models }
            )
            .subscribeIO { models ->
                // a barcode past its lifetime shows as expired and locks the wallet until the PIN renews it
                models.values.forEach {
                    // withLatestFrom hands each tick the current map. The relay has a default, so
                    // even the first tick at 0 ms gets through and starts a barcode fetch
                    // immediately.
                    it.updateExpiryState()
                    // The lock carries no card id. The lock is pushed again on every tick for as
                    // long as a model stays expired.
                    if (it.barcodeState == BarcodeStateExpired) walletStateSubject.accept(WalletStateLocked())
                }
                // Launched on every tick, even while a previous fetch is still running. The new
                // run waits on the mutex and then sees the states the previous run left.
                GlobalScope.launch { fetchBarcodes() }
            }

        notificationRepository.pinViewEvent.subscribeIO {
            // Every PIN event resets the sync status and the models and unlocks the wallet. Only
            // creation or a successful verification goes on to load cards.
            resetCardModels()
            // a new or unlocked wallet loads its cards
            if (it is BCUiPinViewEventOnPinCreated || it is BCUiPinViewEventOnPinVerified || it is BCUiPinViewEventOnPinVerifiedWithBiometrics) ioSubject.accept(Unit)
        }

        notificationRepository.cardViewEvent.subscribeIO {
            // The selection changes before the re-emission, so the header pipeline combines the
            // new id with the current models.
            if (it is BCUiCardViewEventOnCardChanged) selectCard(it.cardId)
            // Runs for every card view event, not only for card changes.
            updateCardModels()
        }

        notificationRepository.prisanoViewEvent.subscribeIO { event ->
            updateCardModels()
            // Lazy, so the "No card selected!" exception is thrown only by a branch that reads
            // cardId. Ignored events never need a selection.
            val cardId by lazy { getCurrentCardId() ?: throw Exception("No card selected!") }
            // A vending-machine request gets identifier Long.MIN_VALUE. cancelPayment uses that
            // value to cancel through the stored cancelAction instead of through the token
            // manager.
            when (event) {
                is BCUiPrisanoViewEventOnRequestPayment -> applyPaymentState(cardId, PaymentStateConfirm(toPaymentModel(event.paymentData), Long.MIN_VALUE))
                // With no stored payment model for the card, success is dropped.
                BCUiPrisanoViewEventOnSuccess -> getPaymentModel(cardId)?.let {
                    // Success reuses the PaymentModel held by the card's current state, so the
                    // machine's amount and merchant are kept.
                    applyPaymentState(cardId, PaymentStateSuccess(it))
                    // Schedules the system notification, but only if the config enables it.
                    sendNotificationOnPaymentSuccess(it)
                    // Posts the tracking event and plays the success sound and vibration.
                    sendNotificationOnPaymentSuccess()
                }
                is BCUiPrisanoViewEventOnError -> {
                    // The error message becomes the overlay's footer. With no payment data, the
                    // model has amount Int.MIN_VALUE, currency EUR and an empty merchant.
                    applyPaymentState(cardId, PaymentStateError(toPaymentModel(event.paymentData, event.error.message)))
                    sendNotificationOnPaymentFailed()
                }
                else -> Unit
            }
        }

        // The channel is created once, at construction, before any payment success notification
        // can be scheduled.
        notificationService
            .createNotificationChannel(
                context
            )
    }

    private fun setupPayment() {
        tokenManager.setPaymentCallback(object : BCTokenManager.BCTokenPaymentCallback {
            // The request's own card id wins. Without one the current card is used, and with
            // neither the request is dropped. The confirm action approves the payment for that
            // same id.
            override fun onRequestPaymentConfirmation(cardId: String?, transactionId: Long, interactive: Boolean, amount: Int,
                currency: String?, description: String?, merchantName: String?, acceptTips: Boolean, tipHints: IntArray?,
                type: BCTransactionType?) {
                val id = cardId ?: getCurrentCardId() ?: return
                // the request's description is the currency symbol
                applyPaymentState(id, PaymentStateConfirm(createPaymentModel(amount, currency, description, merchantName ?: "",
                    confirmedAction = { approvePayment(id) }), transactionId))
            }

            override fun onPaymentDidSucceed(cardId: String?, amount: Int, currency: String?, currencySymbol: String?, merchantName: String?) {
                // The card shows the payment's success, as for a machine's payment. Sound, vibration
                // and the tracking event always fire. The system notification fires only if the
                // current card holds a PaymentModel.
                (cardId ?: getCurrentCardId())?.let { applyPaymentState(it, PaymentStateSuccess(createPaymentModel(amount, currency, currencySymbol, merchantName ?: ""))) }
                // Sound, vibration and the tracking event fire whether or not a card was found.
                sendNotificationOnPaymentSuccess()
                getCurrentCardId()?.let { getPaymentModel(it) }?.let { sendNotificationOnPaymentSuccess(it) }
                // A waiting mini app receives its success action. handleMiniAppResult then clears
                // the mini app data so the action is delivered only once.
                settingsRepository.miniAppData?.let { handleMiniAppResult(it.xSuccess) }
            }

            override fun onPaymentDidFail(cardId: String?, amount: Int, currency: String?, currencySymbol: String?, merchantName: String?) {
                (cardId ?: getCurrentCardId())?.let { applyPaymentState(it, PaymentStateError(createPaymentModel(amount, currency, currencySymbol, merchantName ?: ""))) }
                // Failure plays its sound and vibration and posts tracking even when no card could
                // be resolved.
                sendNotificationOnPaymentFailed()
                // The mini app receives its error action, as on success.
                settingsRepository.miniAppData?.let { handleMiniAppResult(it.xError) }
            }

            override fun onRequestMerchantTokenConfirmation(cardId: String?, transactionId: Long, message: String?, amount: Int,
                currency: String?, description: String?, merchantName: String?) {
                // As for payments, the request is dropped when neither it nor the current
                // selection yields a card id.
                val id = cardId ?: getCurrentCardId() ?: return
                // An empty message stands in for a null one. Confirming calls
                // approveMerchantTokenPayment for this card.
                applyPaymentState(id, PaymentStateMerchantTokenConfirm(createPaymentModel(amount, currency, description, merchantName ?: "",
                    confirmedAction = { approveMerchantTokenPayment(id) }), transactionId, message ?: ""))
                sendNotificationOnMerchantTokenUpdated()
            }

            override fun onMerchantTokenUpdate(message: BCMerchantTokenMessage?) {
                // Any update ends the wait: the countdown stops and the pending id is cleared, so
                // the timeout cannot fire for the finished request.
                MERCHANT_TOKEN_COUNTDOWN.cancel()
                pendingMerchantTokenCardId = null
                sendNotificationOnMerchantTokenUpdated()
            }

            // Burned tokens and notifications received through this callback are not handled.
            override fun onTokenBurned(token: String?, isFinal: Boolean) {
            }

            override fun onReceiveNotification(cardId: String?, transactionId: Long, title: String?, message: String?,
                type: BCNotificationType?) {
            }
        })
    }

    /**
     * Works only while the card is in PaymentStateMerchantTokenConfirm; in any other state it
     * returns without starting the timer.
     */
    private fun approveMerchantTokenPayment(cardId: String) {
        val cardModel = cardModelsSubject.value?.get(cardId) ?: return
        val identifier = (cardModel.paymentState as? PaymentStateMerchantTokenConfirm)?.identifier ?: return
        // Keeps the wallet locked for this card with the confirmation flag false while the
        // approval is in flight.
        walletStateSubject.accept(WalletStateLocked(cardId, false))
        // Stored before the timer starts, so onFinish knows which card to mark as timed out.
        pendingMerchantTokenCardId = cardId
        // The timer starts before the request. If onMerchantTokenUpdate does not follow within
        // 20 s, the card switches to the timeout error.
        MERCHANT_TOKEN_COUNTDOWN.start()
        // A failed approval is only logged. The countdown keeps running, so the timeout error
        // shows after 20 s unless an update arrives first.
        GlobalScope.launch {
            try {
                awaitCallback<Boolean> { callback -> tokenManager.approveMerchantTokenRequest(identifier, callback) }
                sendNotificationOnMerchantTokenUpdated()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Approves the current confirmation either as an m-commerce barcode request or through the
     * confirmation identifier. Either way a loaded barcode is needed; without one, nothing is
     * sent.
     */
    private fun approvePayment(cardId: String) {
        val cardModel = cardModelsSubject.value?.get(cardId) ?: return
        val identifier = (cardModel.paymentState as? PaymentStateConfirm)?.identifier
        val onlineLongCode = (cardModel.barcodeState as? BarcodeStateLoaded)?.barcode?.barcode
        val mCommerceData = settingsRepository.mCommerceData
        // A barcode-type m-commerce request takes precedence over the confirmation identifier.
        if (mCommerceData != null && mCommerceData.requestType == MCommerceData.RequestType.BARCODE_REQUEST) {
            val token = mCommerceData.token
            // Without a token or a loaded barcode, the m-commerce approval is skipped and nothing
            // is reported.
            if (token != null && onlineLongCode != null) {
                approveMCommerceBarcodeRequest(onlineLongCode, token)
            }
        } else if (identifier != null && onlineLongCode != null) {
            // Requires the Confirm state's identifier and a loaded barcode; otherwise nothing
            // happens.
            GlobalScope.launch {
                try {
                    awaitCallback<Boolean> { callback ->
                        tokenManager.approvePayment(identifier, cardId, 0, callback)
                    }
                    // The confirm tracking event is posted only after the token manager reports
                    // back.
                    sendNotificationOnPaymentConfirmed()
                } catch (e: Exception) {
                    Timber.e(e)
                    // Any exception from the approval counts as a failed payment, with sound and
                    // vibration.
                    sendNotificationOnPaymentFailed()
                }
            }
        }
    }

    /**
     * Approves an m-commerce barcode request with the loaded barcode and the request's token. The
     * results go to the view as an m-commerce success event.
     */
    private fun approveMCommerceBarcodeRequest(onlineLongCode: String, token: String) {
        tokenManager.approvePayment(onlineLongCode, token, object : BCTokenManager.BCTokenApproveResultCallback {
            override fun onResult(token: String?, barcodeCode: String?) {
                sendNotificationOnPaymentConfirmed()
                // Null token or barcode values are sent as empty strings.
                notificationRepository.post(BCUICardViewEventOnMCommerceSuccess(token.orEmpty(), barcodeCode.orEmpty()))
            }

            override fun onError(exception: BCTokenException) {
                Timber.e(exception)
                sendNotificationOnPaymentFailed()
            }
        })
    }

    /**
     * Runs on every PIN event. Sync status returns to NOT_STARTED, so shouldAutoStartOnboarding
     * waits for the next online sync. Models are reset in place and keep their ids.
     */
    private fun resetCardModels() {
        cardsSyncStatus.value = CardLoadState.NOT_STARTED
        walletStateSubject.accept(WalletStateUnlocked)
        cardModelsSubject.value?.values?.forEach { it.reset() }
    }

    /**
     * Re-accepts the same map instance, so observers see changes made inside the models. While the
     * wallet is locked, nothing is emitted.
     */
    private fun updateCardModels() {
        if (tokenManager.isUnlocked) {
            cardModelsSubject.value?.let { cardModelsSubject.accept(it) }
        }
    }

    private fun sendNotificationOnMerchantTokenUpdated() {
        // The contract id comes from the currently selected card and is null when no card is
        // selected.
        notificationRepository.post(BCUiTrackingEventOnMerchantTokenStateUpdated(getCurrentContractId()))
    }

    private fun sendNotificationOnPaymentConfirmed() {
        notificationRepository.post(BCUiTrackingEventOnConfirmPayment(getCurrentContractId()))
    }

    /**
     * getCurrentContractId returns the selected card's contract id. The same sound string,
     * vibration and event are used for every kind of failure.
     */
    private fun sendNotificationOnPaymentFailed() {
        val cardId = getCurrentContractId()
        notificationRepository.post(BCUiTrackingEventOnPaymentFailed(cardId))
        deviceService.playSound("NO")
        deviceService.vibrate()
    }

    /**
     * Posts the tracking event, sound and vibration on every success.
     */
    private fun sendNotificationOnPaymentSuccess() {
        notificationRepository.post(BCUiTrackingEventOnPaymentSuccessful(getCurrentContractId()))
        deviceService.playSound("YES")
        deviceService.vibrate()
    }

    /**
     * Schedules a system notification only when the config's sendNotificationOnPaymentSuccess is
     * set. A null formatted amount is sent as an empty string.
     */
    private fun sendNotificationOnPaymentSuccess(paymentModel: PaymentModel) {
        val config = settingsRepository.config
        if (config.sendNotificationOnPaymentSuccess) {
            val merchant = paymentModel.merchant
            val amount =
                paymentModel.currency.formatAmount(paymentModel.amount)

            notificationService.schedulePaymentSuccess(context, merchant, amount ?: "")
        }
    }

    /**
     * A full sync: offline cards are shown first, then the server's list replaces them. Along the
     * way it posts onboarding and last-card-deleted events, picks which card to select, and sets
     * cardsSyncStatus to ONLINE_CARDS or ONLINE_CARDS_FAILED.
     */
    private suspend fun syncCards() {
        loadingSubject.accept(true)
        var offlineCards: List<BCCard> = emptyList()
        try {
            // If reading offline cards throws, offlineCards stays empty. The code below then
            // treats the sync as a first load.
            offlineCards = tokenManager.offlineCards.toList()
            // No card is selected here; selection waits for the online list.
            updateCards(offlineCards, null)
            cardsSyncStatus.value = CardLoadState.OFFLINE_CARD
        } catch (e: Exception) {
            Timber.e(e)
        }

        try {
            val onlineCards = awaitCallback<List<BCCard>> { callback -> tokenManager.getCards(callback) }.toList()

            // With no offline cards, every active or suspended online card posts onboarding
            // completed and skips the transition check below.
            onlineCards.forEach { card ->
                if (offlineCards.isEmpty() && (card.isActive || card.state == BCCardState.SUSPENDED)) {
                    notificationRepository.post(BCUiTrackingEventOnOnboardingCompleted(card.contractId))
                    return@forEach
                }
                // Looks up the same card in the models as they were before this sync.
                val previousCard = cardModelsSubject.value?.values
                    ?.map { it.card }
                    ?.firstOrNull { it?.id == card.id }
                // A card that moves from inactive to active since the last sync also counts as
                // completed onboarding.
                if (previousCard != null && !previousCard.isActive && card.isActive) {
                    notificationRepository.post(BCUiTrackingEventOnOnboardingCompleted(card.contractId))
                }
            }

            // Example: offline [A] and online [] mean the last card was removed on the server.
            if (onlineCards.isEmpty() && offlineCards.isNotEmpty()) {
                notificationRepository.post(BCUiTrackingEventOnLastCardDeleted)
            }

            // A card that is not known yet gets selected
            val newCardId = onlineCards.firstOrNull { card ->
                val models = cardModelsSubject.value
                // A card is new when its id is not yet a key in the models. The first new card in
                // the online order is selected.
                models != null && !models.containsKey(card.id)
            }?.id

            // If the selected card vanished, the card before it gets selected
            val fallbackCardId = if (onlineCards.isEmpty()) {
                // An empty online list leaves only the default card, so that card is selected.
                DEFAULT_CARD_ID
            } else if (getCurrentCardId() != null && getCurrentCardId() != DEFAULT_CARD_ID &&
                onlineCards.none { it.id == getCurrentCardId() }
            ) {
                // Picks the card one position before the vanished one, clamped to the online list. The index
                // comes from the ids before this update. Example: old ids [A, B, C] with C
                // selected and online [A, B]: index 2 - 1 = 1 selects B. If the vanished card was
                // first, or is no longer in the ids (indexOf gives -1), max(..., 0) selects the
                // first online card.
                onlineCards[max(getCardIds().blockingFirst().indexOf(getCurrentCardId()) - 1, 0).coerceAtMost(onlineCards.lastIndex)].id
            } else {
                // The selected card is still online, or nothing is selected, so the selection
                // stays.
                null
            }

            if (!firstSyncPending.getAndSet(false)) {
                loadingSubject.accept(false)
            }
            // A new card takes precedence over the fallback. Example: online [A, B, D] with D
            // unseen selects D even if the previous selection vanished.
            updateCards(onlineCards, newCardId ?: fallbackCardId)

            cardsSyncStatus.value = CardLoadState.ONLINE_CARDS
            // Posted only after the online cards are in place and their barcode fetch run has
            // finished.
            notificationRepository.post(BCUiCardViewEventOnOnlineBarcodeSyncCompleted)
        } catch (e: Exception) {
            Timber.e(e)
            // A failed online fetch always clears the loading flag, even on the first sync.
            loadingSubject.accept(false)
            if (offlineCards.isEmpty()) {
                // With nothing offline either, the models fall back to the single default card.
                updateCards(emptyList(), null)
            }
            cardsSyncStatus.value = CardLoadState.ONLINE_CARDS_FAILED
        }
    }

    /**
     * Reads the PaymentModel of the card's current payment state. Returns null when the card is
     * unknown, has no state, or its overlay model is not a PaymentModel.
     */
    fun getPaymentModel(cardId: String): PaymentModel? {
        return cardModelsSubject
            .value
            ?.get(cardId)
            ?.paymentState
            ?.paymentOverlayModel as? PaymentModel
    }

    /**
     * A vending machine's payment: confirming approves it at the machine, cancelling cancels it there.
     */
    private fun toPaymentModel(data: BCUiPrisanoPaymentData?, footer: String? = null) = createPaymentModel(data?.amount ?: Int.MIN_VALUE,
        data?.currency, null, data?.merchant ?: "", footer, cancelledAction = data?.cancelAction, confirmedAction = data?.approveAction)

    /**
     * Every model's cancelledAction runs the given action and then unlocks the wallet, so
     * cancelling always ends the lock. A null currency code becomes EUR.
     */
    private fun createPaymentModel(
        amount: Int,
        currencyCode: String?,
        currencySymbol: String?,
        merchant: String,
        footer: String? = null,
        cancelledAction: (() -> Unit)? = null,
        longCode: (() -> Unit)? = null,
        confirmedAction: (() -> Unit)? = null
    ): PaymentModel {
        // The currency symbol is passed on as given and may be null.
        return PaymentModel(
            amount = amount,
            currency = Currency(
                currencyCode ?: "EUR",
                currencySymbol,
            ),
            merchant = merchant,
            footer = footer,
            longcode = longCode,
            confirmedAction = confirmedAction,
            cancelledAction = {
                cancelledAction?.invoke()
                walletStateSubject.accept(WalletStateUnlocked)
            },
        )
    }

    /**
     * Sends the mini app's result action to the overlay web view or the VAS mini app, depending on
     * isOverlayWebView. A missing miniAppData also picks the VAS event.
     */
    fun handleMiniAppResult(action: String) {
        val miniAppData = settingsRepository.miniAppData
        val uiEvent: BCUiCardViewEvent = if (miniAppData?.isOverlayWebView == true) {
            BCUICardViewEventOnOverlayMiniAppResult(action)
        } else {
            BCUICardViewEventOnVASMiniAppResult(action)
        }

        notificationRepository.post(uiEvent)
        // Clearing the data and the URL scheme makes each result go out only once.
        settingsRepository.miniAppData = null
        settingsRepository.clearUrlScheme()
    }

    @Throws(BCTokenException::class)
    override fun getCurrentPayableAccount(): BCUiPayableAccount? {
        // Payability is checked first, so a card that cannot pay never yields an account.
        return if (!canPay()) {
            null
        } else {
            // With no selection, the empty-string key finds no model and the result is null.
            cardModelsSubject.value?.get(getCurrentCardId() ?: "")?.card?.toPayableAccount()
        }
    }

    @Throws(BCTokenException::class)
    override fun canPay(): Boolean {
        // Requires both the config's camera-button flag and a card model that reports it can pay.
        // A missing config or no selection gives false.
        return tokenManager.uiSdkConfig?.isCardHeaderCameraButton == true &&
            (cardModelsSubject.value?.get(getCurrentCardId() ?: "")?.canPay() ?: false)
    }

    override fun getCurrentContractId(): String? {
        // Null when nothing is selected or the selected model has no card, as with the default
        // card.
        return cardModelsSubject.value?.get(getCurrentCardId() ?: "")?.card?.contractId
    }

    override fun cancelPayment(cardId: String) {
        // Only a card in a Confirm or MerchantTokenConfirm state can be cancelled.
        val currentCardModel = cardModelsSubject.value?.get(cardId) ?: return
        when (val paymentState = currentCardModel.paymentState) {
            is PaymentStateConfirm -> {
                (paymentState.paymentOverlayModel as? PaymentModel)?.let { cancelledPayment ->
                    applyPaymentState(
                        cardId,
                        PaymentStateCancelled(cancelledPayment)
                    )
                }
                // A Long.MIN_VALUE identifier is cancelled locally via the stored cancelledAction.
                // Any other identifier is cancelled through the token manager, and only when a
                // barcode is loaded; its stored cancelledAction only unlocks the wallet.
                if (paymentState.identifier == Long.MIN_VALUE) {
                    // Reads the model back through the current selection, which applyPaymentState
                    // has just set to cardId. Its cancelledAction runs the machine's cancelAction
                    // and then unlocks the wallet.
                    val contractId = getCurrentCardId() ?: throw Exception("No card selected!")
                    getPaymentModel(contractId)?.cancelledAction?.invoke()
                } else {
                    (paymentState.paymentOverlayModel as? PaymentModel)?.cancelledAction?.invoke()
                    (currentCardModel.barcodeState as? BarcodeStateLoaded)?.barcode?.barcode?.let {
                        // Cancelling on the server also needs a loaded barcode. A failure is only
                        // logged.
                        GlobalScope.launch {
                            try {
                                awaitCallback<Boolean> { callback ->
                                    tokenManager.cancelPayment(paymentState.identifier, cardId, callback)
                                }
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        }
                    }
                    // Any stored m-commerce data posts the cancellation to the view, including for
                    // the Long.MAX_VALUE identifier that onMCommerceBarcodeRequest uses.
                    settingsRepository.mCommerceData?.let {
                        notificationRepository.post(
                            BCUICardViewEventOnMCommerceCancelled
                        )
                    }
                    // A waiting mini app receives its cancel action.
                    settingsRepository.miniAppData?.let { handleMiniAppResult(it.xCancel) }
                }
            }

            is PaymentStateMerchantTokenConfirm -> {
                (paymentState.paymentOverlayModel as? PaymentModel)?.let {
                    // The card shows the declined state straight away, before the token manager
                    // replies.
                    applyPaymentState(
                        cardId, PaymentStateMerchantTokenCancelled(
                            it
                        )
                    )
                }
                // The decline shares the approval's pending id and timer; a second start restarts
                // the countdown.
                pendingMerchantTokenCardId = cardId
                // A decline is also guarded by the timeout until onMerchantTokenUpdate arrives.
                MERCHANT_TOKEN_COUNTDOWN.start()
                // A failed decline is only logged, so the timeout error follows after 20 s unless
                // an update arrives.
                GlobalScope.launch {
                    try {
                        awaitCallback<Boolean> { callback ->
                            tokenManager.cancelMerchantTokenRequest(paymentState.identifier, callback)
                        }
                        sendNotificationOnMerchantTokenUpdated()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }

            else -> {
                // Payment cannot be cancelled in the current state. No action required.
            }
        }
    }

    /**
     * Merges the settings provider's custom items into the menu's wallet section. A null menu
     * becomes an empty one first.
     */
    override fun createSettings(menu: BCCardMenu?): BCCardMenu {
        var originalMenu = menu ?: BCCardMenu(null, null)

        val walletsSettings = providerRepository.settingsProvider?.customSettings

        // A wallet section titled "-" is created only when there are custom settings and the menu
        // has no wallet section.
        if (walletsSettings != null && originalMenu.walletSection == null) {
            originalMenu = BCCardMenu(
                BCCardMenuSection("-", null, null, LinkedList()),
                originalMenu.cardSection
            )
        }

        walletsSettings?.let {
            // The custom items are appended after any items the section already has.
            originalMenu.walletSection?.items?.addAll(walletsSettings)
        }

        return originalMenu
    }

    /**
     * Selection updates the id relay, the index relay and, except for the default card, the
     * persisted index in tokenManager.
     */
    fun selectCard(cardId: String) {
        currentCardIdSubject.accept(cardId)
        // blockingFirst returns at once because the ids derive from a relay with a default. An id
        // missing from the list gives index -1, which is still stored.
        val cardIndex = getCardIds().blockingFirst().indexOf(cardId)
        currentCardIndexSubject.accept(cardIndex)
        if (cardId != DEFAULT_CARD_ID) {
            tokenManager.setCardIndex(cardIndex)
        }
    }

    /**
     * Serialised by the mutex, so a sync's own run and the interval's runs take turns.
     */
    private suspend fun fetchBarcodes() = barcodeFetch.withLock {
        cardModelsSubject.value?.values?.forEach { cardModel ->
            val barcodeState = cardModel.barcodeState
            // Only active cards whose barcode is not loaded yet or failed are fetched.
            if ((barcodeState == BarcodeStateNotLoaded || barcodeState == BarcodeStateError) &&
                cardModel.card != null && cardModel.card!!.isActive
            ) {
                // A retried error stays in the error state during its fetch. Only a first attempt
                // shows the loading state.
                if (cardModel.barcodeState == BarcodeStateNotLoaded) {
                    cardModel.barcodeState = BarcodeStateLoading
                }

                try {
                    val cardId = cardModel.card!!.id
                    val barcode = fetchBarcode(cardModel)
                    // Changes only the model inside the held map; the emission at the end of this
                    // function makes it visible.
                    updateBarcode(cardId, barcode)
                } catch (e: Exception) {
                    // Any failure merges a null barcode into the model.
                    updateBarcode(cardModel.card!!.id, null)
                }
            }
        }

        // Only the first run after a reset reports barcode sync completed. It moves the status
        // from NOT_STARTED to OFFLINE_CARD.
        if (cardsSyncStatus.value == CardLoadState.NOT_STARTED) {
            cardsSyncStatus.value = CardLoadState.OFFLINE_CARD
            notificationRepository.post(BCUiCardViewEventOnBarcodeSyncCompleted)
        }
        // One emission covers all barcode changes from this run, and none is made while the wallet
        // is locked.
        if (tokenManager.isUnlocked) {
            cardModelsSubject.value?.let { cardModelsSubject.accept(it) }
        }
    }

    /**
     * Replaces the model in the held map without emitting. A card removed in the meantime is
     * ignored.
     */
    private fun updateBarcode(cardId: String, barcode: BCBarcode?) {
        val currentCardModel: CardModel = cardModelsSubject.value?.get(cardId) ?: return
        val updatedCardRecord = currentCardModel.mergeWithBarcode(barcode)

        cardModelsSubject.value?.set(cardId, updatedCardRecord)
    }

    private suspend fun fetchBarcode(cardModel: CardModel): BCBarcode? {
        // Requests the barcode for the model's card id and suspends until the callback answers.
        return awaitCallback { callback -> tokenManager.requestBarcodeForCard(cardModel.card?.id, callback) }
    }

    /**
     * Rebuilds the map from the given cards, keeping existing models merged with the new card
     * data. Example: models {A, B} and cards [B, C] give {B merged, C new}, so A drops out.
     */
    private suspend fun updateCards(cards: List<BCCard?>, currentCardId: String?) {
        // An empty list becomes one null entry, which yields the default card under
        // DEFAULT_CARD_ID.
        val resultCards = cards.ifEmpty { mutableListOf(null) }
        val upserted = resultCards.fold(
            LinkedHashMap<String, CardModel>()
        ) { acc, element ->
            val cardId = element?.id ?: DEFAULT_CARD_ID
            val currentCardModel = cardModelsSubject.value?.get(cardId)

            acc[cardId] = currentCardModel?.mergeWithCard(element)
                ?: CardModel(element)
            acc
        }

        // A fresh map replaces the old one, so removed cards disappear and observers receive the
        // new key order.
        cardModelsSubject.accept(LinkedHashMap(upserted))

        // Selection happens after the models are emitted, so the index lookup in selectCard sees
        // the new ids.
        currentCardId?.let { selectCard(it) }

        // Runs inside the sync coroutine, so the caller continues only after the barcode run has
        // finished.
        fetchBarcodes()
    }

    override fun isDefaultCardAvailable(): Boolean {
        // Reads tokenManager's isShowDefaultCard flag directly.
        return tokenManager.isShowDefaultCard
    }

    /**
     * Adds the default card (the place to onboard another card) after the wallet's cards and
     * selects it; the next sync rebuilds the list from the server's cards.
     */
    override fun convertDefaultToAdditionalCard() {
        // Copies the map so the emission is a new instance, and puts DEFAULT_CARD_ID after the
        // existing cards, or keeps its position if it is already there.
        val models = LinkedHashMap(cardModelsSubject.value ?: emptyMap())
        models[DEFAULT_CARD_ID] = CardModel(null)
        cardModelsSubject.accept(models)
        selectCard(DEFAULT_CARD_ID)
    }

    /**
     * Shows the m-commerce request as a confirmation on the current card, copying amount, currency
     * and merchant. The identifier Long.MAX_VALUE sends a cancel down the token-manager path, and
     * confirming runs approvePayment.
     */
    override fun onMCommerceBarcodeRequest(paymentModel: PaymentModel) {
        val cardId = getCurrentCardId() ?: throw Exception("No card selected!")

        applyPaymentState(
            cardId,
            PaymentStateConfirm(
                createPaymentModel(
                    paymentModel.amount,
                    paymentModel.currency.currencyCode,
                    paymentModel.currency.currencySymbol,
                    paymentModel.merchant,
                    confirmedAction = { approvePayment(cardId) }
                ),
                identifier = Long.MAX_VALUE,
            )
        )
    }

    /**
     * Sends the QR data with the card's loaded barcode, or null when none is loaded. A null
     * response becomes an exception.
     */
    override suspend fun processQrCode(
        cardId: String,
        qrData: String,
        merchant: String
    ): BCTokenQRCodeResponse {
        val barcodeState = cardModelsSubject.value?.get(cardId)?.barcodeState
        val onlineLongCode = (barcodeState as? BarcodeStateLoaded)?.barcode?.barcode

        val response = awaitCallback<BCTokenQRCodeResponse?> { callback ->
            tokenManager.postQRCode(qrData, onlineLongCode, merchant, callback)
        }

        return response
            ?: throw Exception("INVALID DATA: No card found with given cardId or no valid barcode found or the barcode is expired.")
    }

    override fun reloadCards() {
        reloadSubject.accept(Unit)
    }

    /**
     * Only asks the token manager to remove the card; the models are left unchanged here. An
     * unknown id returns without a request.
     */
    override suspend fun removeCard(cardId: String) {
        val cardModel = cardModelsSubject.value?.get(cardId) ?: return
        awaitCallback<Boolean> { callback -> tokenManager.removeCard(cardModel.card?.id, callback) }
    }

    /**
     * Tries to navigate back to the last contract that was selected.
     */
    override fun resetCurrentCardIndex() {
        // Selects the card at tokenManager's stored index, but only if the index is within the
        // current ids. Example: index 2 with ids [A, B] changes nothing.
        val cardIds = getCardIds().blockingFirst()
        if (cardIds.isNotEmpty()) {
            val currentCardIndex = tokenManager.lastCardIndex
            if (currentCardIndex >= 0 && currentCardIndex < cardIds.size) {
                // A null id in the list would fail this cast.
                selectCard(cardIds[currentCardIndex] as String)
            }
        }
    }

    /**
     * Suspends until an online sync finishes, successful or not. It then reports true when no
     * model holds a real card, as when only the default card exists.
     */
    override suspend fun shouldAutoStartOnboarding(): Boolean {
        return cardsSyncStatus
            .filter { it == CardLoadState.ONLINE_CARDS || it == CardLoadState.ONLINE_CARDS_FAILED }
            .map { cardModelsSubject.value?.values?.none { model -> model.card != null } ?: true }
            .first()
    }

    override fun showVasWebView(): Boolean {
        // Without a config, the VAS web view is shown.
        return tokenManager.uiSdkConfig?.isVasView ?: true
    }

    override suspend fun getCardMenu(): BCCardMenu {
        // Any failure yields an empty menu instead of propagating.
        val menu = try {
            awaitCallback<BCCardMenu> { callback -> tokenManager.requestCardMenus(callback) }
        } catch (e: Exception) {
            BCCardMenu(null, null)
        }

        // The card section is rebuilt as a new list, so the result does not share that list with
        // the fetched menu.
        return BCCardMenu(
            menu.walletSection,
            menu.cardSection?.toList()
        )
    }

    override suspend fun getOnboardingUrl(): String? {
        return try {
            // The provider's URL parameters are appended as they are to the fetched URL. A null
            // URL or any failure gives null.
            val params = providerRepository.customOnboardingProvider?.customOnboardingUrlParam ?: ""
            awaitCallback<String?> { callback -> tokenManager.requestOnboardingUrl(settingsRepository.config.urlScheme, callback) }?.plus(params)
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun getVasWebViewUrl(): String {
        // A failure becomes an empty string.
        return try {
            awaitCallback<String> { callback -> tokenManager.requestVasPaymentSuccessUrl(callback) }
        } catch (e: Exception) {
            ""
        }
    }

    override fun getCurrentCardId(): String? {
        // Null until the first selectCard.
        return currentCardIdSubject.value
    }

    override fun getCurrentCardIdRx(): Observable<String> = currentCardIdRx

    override fun getCurrentCardIndex(): Int {
        // Comes from tokenManager's persisted index and may differ from the index relay while the
        // default card is selected.
        return tokenManager.lastCardIndex
    }

    override fun getCardIds(): Observable<List<String?>> = cardIdsFlow

    override fun getWalletState(): Observable<Any> = walletStateFlow

    /**
     * distinctUntilChanged compares copies, so an unchanged model is emitted only once even though
     * the whole map is re-accepted.
     */
    override fun getCardModel(cardId: String): Observable<CardModel?> =
        cardModelsSubject.map {
            // a copy, as applyPaymentState changes the held model in place
            it[cardId]?.copy()
        }.distinctUntilChanged()

    override fun getCurrentBarcode(): String? {
        // Null unless the selected card's barcode is loaded.
        return (cardModelsSubject.value?.get(getCurrentCardId() ?: "")?.barcodeState as? BarcodeStateLoaded)
            ?.barcode?.barcode
    }

    /**
     * Synchronous counterpart of payableAccountsFlow: cards of payable models, in map order.
     */
    override fun getPayableAccounts(): List<BCUiPayableAccount> {
        return cardModelsSubject.value?.values?.filter { model -> model.canPay() }
            ?.mapNotNull {
                model -> model.card
            }?.map { card ->
                card.toPayableAccount()
            } ?:
            emptyList()
    }

    override fun getPayableAccountsRx(): Observable<List<BCUiPayableAccount>> {
        // Recomputed on every map emission. An error in the mapping becomes an empty list.
        return payableAccountsFlow
    }

    /**
     * Selects [cardId] and applies [paymentState] to it
     */
    fun applyPaymentState(cardId: String, paymentState: PaymentState) {
        // Applying a state also moves the selection to that card, which is what
        // getCurrentContractId and the header follow.
        selectCard(cardId)

        // Notify view
        walletStateSubject.accept(WalletStateLocked(
            cardId,
            paymentState is PaymentStateConfirm || paymentState is PaymentStateMerchantTokenConfirm
        ))
        // Confirm states ask the view for user confirmation. Every other state tells it
        // confirmation is over.
        when (paymentState) {
            is PaymentStateConfirm, is PaymentStateMerchantTokenConfirm -> {
                notificationRepository.post(BCUICardViewEventOnUserConfirmationRequired)
            }
            else -> {
                notificationRepository.post(BCUICardViewEventOnUserConfirmationFinished)
            }
        }

        // The state is stored asynchronously, after the events above. A read right after this call
        // may still see the previous state.
        GlobalScope.launch {
            // Set in place on the held model; updateCardModels then re-emits the map so observers
            // see it, unless the wallet is locked.
            cardModelsSubject.value?.get(cardId)?.paymentState = paymentState
            updateCardModels()
        }
    }

    override fun getCurrentCardHeader(): Observable<Nullable<Any>> {
        return currentCardHeaderFlow
    }

    /**
     * Returns the relay itself, so callers can both read and push index values.
     */
    override fun getCurrentCardIndexRx(): BehaviorRelay<Int> {
        return currentCardIndexSubject
    }

    override fun getAppType(): BCUiSdkConfig.AppType {
        // The app type is fixed and does not depend on the config.
        return BCUiSdkConfig.AppType.MERCHANT_SCAN
    }

    companion object {
        /**
         * Key of the model without a card. updateCards uses it for an empty card list and
         * convertDefaultToAdditionalCard adds it, while selectCard never persists its index.
         */
        const val DEFAULT_CARD_ID = "DEFAULT_CARD"
    }
}

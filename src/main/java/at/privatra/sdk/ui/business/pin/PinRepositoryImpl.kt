/*
 * Implements the PIN and biometric lock by handing each token operation to BCTokenManager and
 * copying its results into two relays, one for the locked flag and one for the failed-unlock
 * count. unlock, setupPin, lock and the biometric unlock result re-read the manager and push fresh
 * values, so observers of isLocked and numberOfFailedUnlocks follow the manager instead of
 * tracking state themselves. The init block wires outside triggers: foreground entry, the
 * manager's reset callback and web-view and bottom-sheet notification events call updateLockState.
 * Suspending methods wrap the manager's callback APIs with awaitCallback or
 * suspendCancellableCoroutine.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCBiometricPromptInfo
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenFingerprintException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * This repository is responsible for all interactions with PIN/biometrics. It holds the [BCTokenManager] which is
 * always needed for PIN/biometric functionalities. Furthermore, it holds information about whether the app is locked
 * and number of failed unlock attempts.
 *
 * The Repository automatically updates the lock state [isLocked] on changes in:
 * * PIN unlock
 * * Biometric unlock
 * * Registration of new card
 * * SDK reset
 * * Every app foreground entry
 */
internal class PinRepositoryImpl(
    private val tokenManager: BCTokenManager,
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    lifecycleObserver: LifecycleObserver,
    private val notificationRepository: NotificationRepository
) : KoinComponent, PinRepository {

    /**
     * Seeded from the manager at construction; as a BehaviorRelay it replays the last accepted
     * value to each new subscriber, and being a relay it never terminates.
     */
    private val lockStateSubject = BehaviorRelay.createDefault(!tokenManager.isUnlocked())
    /**
     * Starts at 0 and is set from the manager by refreshFailedUnlocks as the first step of init.
     */
    private val failedUnlocksSubject = BehaviorRelay.createDefault(0)

    /**
     * Set to true by the merged-event subscription at the end of init.
     */
    private var reserved: Boolean = false
    override val numberOfFailedUnlocks: Observable<Int> = failedUnlocksSubject.hide()
    override var resetToken: PublishRelay<Unit> = PublishRelay.create()

    private val resetEvents = PublishRelay.create<Unit>()
    /**
     * Fed by the reset callback's onReset, which emits here before refreshing the lock state and
     * failed count.
     */
    override val didReset: PublishRelay<Unit> = resetEvents

    override val isLocked: Observable<Boolean> = lockStateSubject

    override val isBiometricsAvailable get() = tokenManager.isFingerprintAvailable

    override val numberOfMaxUnlockAttempts get() = tokenManager.numOfMaxUnlockAttempts

    override fun reset() = tokenManager.reset()

    override val pinLength get() = tokenManager.pinLength

    override val sdkState: BCSdkState get() = tokenManager.state

    /**
     * True only when the user preference is on and the manager reports biometrics as both active
     * and available; any one of the three being false gives false.
     */
    override val useBiometrics
        get() =
            userRepository.useBiometrics && tokenManager.isFingerprintActive && tokenManager.isFingerprintAvailable

    init {
        refreshFailedUnlocks()

        // Update the lock state every time the app enters the foreground
        lifecycleObserver.isForeground().hide()
            .subscribeIO {
                if (it) {
                    updateLockState()
                }
            }

        // The other two callbacks do nothing; if after a reset the state is no longer
        // SDK_REGISTERED, refreshFailedUnlocks publishes 0.
        tokenManager.setResetCallback(object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {
                resetEvents.accept(Unit)
                updateLockState()
                refreshFailedUnlocks()
            }

            override fun onResetInvalidKeystore() {
            }

            override fun onError(error: BCTokenException) {
            }
        })

        // The event payload is not used; any web-view or bottom-sheet event just re-reads the lock
        // state.
        notificationRepository.webViewEvent.subscribeIO {
            updateLockState()
        }

        notificationRepository.bottomSheetViewEvent.subscribeIO {
            updateLockState()
        }

        // Foreground entries, lock events and card view events are merged into one stream
        val foregroundEntries = lifecycleObserver.isForeground().hide()
            .filter { isForeground: Boolean -> isForeground }
            .map { _: Boolean -> Unit }
        // Because isLocked is a BehaviorRelay, this emits at subscription if the app is already
        // locked, and again on each later accept of true, including repeats.
        val lockEvents = isLocked
            .filter { locked: Boolean -> locked }
            .map { _: Boolean -> Unit }
        val cardViewEvents = notificationRepository.cardViewEvent
            .map { _ -> Unit }
        // take(3) lets through only the first three events from any of the three sources; each one
        // sets reserved to true, and after the third the subscription completes.
        Observable.merge(foregroundEntries, lockEvents, cardViewEvents).take(3).subscribeIO {
            reserved = true
        }
    }

    /**
     * Reads the manager's counter only in SDK_REGISTERED state; in any other state it publishes 0.
     * It emits even when the value has not changed.
     */
    private fun refreshFailedUnlocks() {
        failedUnlocksSubject.accept(
            if (sdkState == BCSdkState.SDK_REGISTERED) {
                tokenManager.numOfFailedUnlocks
            } else {
                0
            }
        )
    }

    /**
     * tokenManager.lock() runs first and the PIN unlock runs in its scope, so every attempt starts
     * from a locked token. Any exception from the callback is logged and turned into false, so
     * callers see a wrong PIN and an error as the same result.
     */
    override suspend fun unlock(pin: ByteArray, skipLockUpdate: Boolean, biometricAllowed: Boolean) =
        tokenManager.lock().run {
            try {
                awaitCallback<Boolean> { callback -> tokenManager.unlockWithPin(pin, biometricAllowed, callback) }
            } catch (e: Exception) {
                Timber.e(e)
                false
            }
        }.also {
            // The failed count is refreshed after both outcomes; skipLockUpdate only suppresses
            // the locked-flag emission, leaving it to a later updateLockState call.
            refreshFailedUnlocks()
            if (!skipLockUpdate) {
                updateLockState()
            }
        }

    /**
     * Any BCTokenException raised while stopping is swallowed, so this never passes that exception
     * type to the caller.
     */
    override suspend fun stopUnlockWithBiometrics() {
        try {
            tokenManager.stopUnlockWithBiometric()
        } catch (e: BCTokenException) {
            // Ignore
        }
    }

    /**
     * Suspends until the manager reports an unlock result or an error; onAuthenticationSucceeded
     * and onAuthenticationFailed do not resume it. Errors surface as exceptions:
     * BCTokenFingerprintException from the prompt or BCTokenException from the unlock.
     */
    @Throws(BCTokenException::class)
    override suspend fun unlockWithBiometrics(activity: FragmentActivity) =
        suspendCancellableCoroutine<Boolean> { continuation ->
            tokenManager.unlockWithBiometric(
                activity,
                BCBiometricPromptInfo(
                    activity.getString(R.string.bcui_pinview_dialog_biometrics_prompt_title),
                    "",
                    activity.getString(R.string.bcui_pinview_dialog_biometrics_prompt_message),
                    activity.getString(R.string.bcui_button_cancel)
                ),
                object : BCTokenManager.BCTokenFingerprintCallback {
                    override fun onAuthenticationSucceeded() {
                        // Ignore
                    }

                    override fun onAuthenticationFailed(error: BCTokenFingerprintException) {
                        // Ignore
                    }

                    override fun onAuthenticationError(error: BCTokenFingerprintException) {
                        // isActive keeps the code from resuming a continuation that was already
                        // resumed, which would throw IllegalStateException, or one that was
                        // cancelled.
                        if (continuation.isActive) {
                            continuation.resumeWithException(error)
                        }
                    }

                    override fun onUnlockResult(result: Boolean) {
                        if (continuation.isActive) {
                            // The count and lock flag are refreshed before resuming, so observers
                            // are updated by the time the caller continues; a false result still
                            // updates the failed count.
                            refreshFailedUnlocks()
                            updateLockState()
                            continuation.resume(result)
                        }
                    }

                    override fun onUnlockError(error: BCTokenException) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(error)
                        }
                    }
                }
            )
        }

    override suspend fun setupPin(pin: ByteArray, useBiometrics: Boolean): Boolean {
        // Throws IllegalStateException via error() when the config has no sdkHost, before the
        // preference or token state is touched.
        val sdkHost = settingsRepository.getConfig().sdkHost
            ?: error("Missing Privatra UI SDK config parameter 'sdkHost'. Please set config in BCUiSDK.initialize().")

        // The preference is stored before the setup result is known, so it stays set even if setup
        // returns false or throws.
        userRepository.useBiometrics = useBiometrics

        return awaitCallback<Boolean> { callback ->
            tokenManager.setupPin(pin, sdkHost, useBiometrics, callback)
        }.also {
            refreshFailedUnlocks()
            updateLockState()
        }
    }

    /**
     * Asks the SDK's root screen to open the PIN screen in its change mode.
     */
    override fun startChangePin() {
        notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(changePin = true, useBiometrics = useBiometrics))
    }

    override fun lock() {
        tokenManager.lock()
        updateLockState()
    }

    override fun updateLockState(): Boolean {
        // Re-reads the manager instead of trusting the relay and emits even when the value is
        // unchanged, so each locked result also reaches lockEvents. Returns true when locked.
        val isLocked = !tokenManager.isUnlocked()
        lockStateSubject.accept(isLocked)
        return isLocked
    }

    override suspend fun changePin(oldPin: ByteArray, newPin: ByteArray) {
        // A false callback result becomes a BCTokenException; unlike setupPin and unlock, neither
        // the failed count nor the lock state is refreshed here.
        if (!awaitCallback<Boolean> { callback -> tokenManager.changePin(oldPin, newPin, userRepository.useBiometrics, callback) }) {
            throw BCTokenException("Change PIN failed.")
        }
    }
}

/*
 * Drives the pin screen by choosing between setup and verify, passing entered PINs to
 * PinRepository and announcing results as notification events. initialize() must be called first:
 * it stores the mode flags and activity, then pushes a PinSetupViewModel or PinVerifyViewModel
 * into pinViewModel, whose subscriber wires that model's callbacks to setup, unlock or
 * openSettings. In change-pin mode the flow runs verify and then setup, keeping the verified PIN
 * in pinData between the two steps. Failures are logged and raise a network-error dialog that
 * shows the view again. A repository reset sends the screen back to setup.
 */
package at.privatra.sdk.ui.features.pin

import android.app.Application

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnAllowResume
import at.privatra.sdk.ui.presentation.extensions.isNullOrEmpty
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.launch

import timber.log.Timber

import java.lang.ref.WeakReference

internal class BCUiPinViewModel(

    private val context: Application,
    private val pinRepository: PinRepository,
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * True in change-pin mode, where it turns off biometrics on the verify screen, makes unlock
     * skip the lock update, routes setup to changePin and hides settings.
     */
    private var changingPin = false
    /**
     * Old PIN captured by a successful unlock in change mode; it is set to null only after
     * changePin succeeds, so a failed change keeps it in memory.
     */
    private var pinData: ByteArray? = null
    private var withBiometrics = false
    /**
     * Used by getPinSetupViewModel, so setup screens built after a reset reuse the value from the
     * last initialize call.
     */
    private var transparentBackground = false

    /**
     * Weak so the view model, which can outlive its activity, does not keep it alive; biometric
     * unlock does nothing before initialize sets it or after it is cleared.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    var progressService: ProgressService? = null

    /**
     * Holds the three init subscriptions until onCleared.
     */
    private val disposables = CompositeDisposable()

    /**
     * The raising side stays private; the view gets only the read-only ViewRequest.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    private val messageRequestImpl = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRequestImpl

    /**
     * Has no initial value, so nothing is wired or shown until initialize or a reset pushes a
     * model.
     */
    val pinViewModel: BehaviorRelay<PinViewModel> = BehaviorRelay.create()
    /**
     * Starts true; setup sets it false while a PIN is processed, and the error dialog's action
     * sets it true again.
     */
    val visibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    /**
     * Overwritten in initialize: true only when the repository reports locked and the PIN is not
     * being changed.
     */
    val settingsVisible: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    /**
     * Read once at construction and true for every environment except PRODUCTION.
     */
    val environmentHintVisible: Boolean =
        settingsRepository.getConfig().sdkEnvironment != BCUiEnvironment.PRODUCTION

    init {
        notificationRepository.post(BCUiWebViewEventOnAllowResume(false))

        // Subscribed before initialize runs, so the first model pushed is wired too.
        disposables.add(pinViewModel.subscribeIO(::setupViewModel))
        // handle reacts only to BCUiPinViewEventOnBiometrics and ignores every other pin event.
        disposables.add(notificationRepository.pinViewEvent.subscribeIO(::handle))
        disposables.add(pinRepository.didReset.subscribeIO { handleDidReset() })
    }

    /**
     * Attaches this class's handlers to the model just pushed: a setup model calls setup, a verify
     * model calls unlock or openSettings, and any other type is left unwired.
     */
    private fun setupViewModel(viewModel: PinViewModel) {
        when (viewModel) {
            is PinSetupViewModel -> viewModel.onPinEntered = { setup(it) }
            is PinVerifyViewModel -> {
                viewModel.onPinEntered = { unlock(it) }
                viewModel.onSettings = { openSettings() }
            }
            else -> Unit
        }
    }

    private fun getPinSetupViewModel(): PinSetupViewModel {
        return PinSetupViewModel(transparentBackground, settingsRepository.getConfig().enableTransparentBackground)
    }

    /**
     * Biometrics are offered only outside change-pin mode, so the old PIN has to be typed; PIN
     * length and attempt limit come from the repository.
     */
    private fun createPinVerifyViewModel(): PinVerifyViewModel {
        return PinVerifyViewModel(
            config = PinViewConfig(
                pinLength = PinLength.initialize(pinRepository.pinLength),
                useBiometrics = !changingPin && pinRepository.useBiometrics,
                numberOfMaxUnlockAttempts = pinRepository.numberOfMaxUnlockAttempts
            ),
            isTransparent = settingsRepository.getConfig().enableTransparentBackground
        )
    }

    /**
     * Any exception gets the same network-error dialog; its action makes the view visible again so
     * the PIN can be entered anew.
     */
    private fun handleError(exception: Exception) {
        Timber.e(exception)

        messageRequestImpl.raise(
            DialogRequest(BCUiNetworkError.toDialogModel(context) {
                visibility.accept(true)
            })
        )
    }

    private fun handle(event: BCUiPinViewEvent) {
        if (event is BCUiPinViewEventOnBiometrics) {
            unlockWithBiometrics()
        }
    }

    /**
     * changingPin is cleared first, so a later setup stores a fresh PIN with setupPin instead of
     * calling changePin.
     */
    private fun handleDidReset() {
        changingPin = false
        pinViewModel.accept(getPinSetupViewModel())
    }

    /**
     * Builds the settings menu from the card menu in a coroutine. A null or empty menu shows an
     * error bottom sheet whose action calls openSettings again; otherwise a bottom sheet shows the
     * settings fragment holding the menu.
     */
    private fun openSettings() {
        viewModelScope.launch {
            val settingsMenu = cardRepository.createSettings(cardRepository.getCardMenu())
            if (settingsMenu.isNullOrEmpty()) {
                navigationRequestImpl.raise(
                    BottomSheetDialogNavigationRequest(
                        context.getString(R.string.bcui_settings_title),
                        BCUiNetworkError.toDialogModel(context) { openSettings() }
                    )
                )
            } else {
                navigationRequestImpl.raise(
                    BottomSheetNavigationRequest(
                        BottomSheetModel(title = context.getString(R.string.bcui_settings_title)).apply {
                            content = BCUiSettingsFragment.createInstance(settingsMenu)
                        }
                    )
                )
            }
        }
    }

    // Called with the entered pin on the setup screen: either changes the pin or asks whether
    // biometrics should be enabled before storing the new pin.
    private fun setup(pin: ByteArray) {
        // Hidden at once; on failure only the error dialog shows it again.
        visibility.accept(false)
        if (changingPin) {
            viewModelScope.launch {
                try {
                    // pinData is set by unlock in change mode; if it were null, !! would throw and
                    // the catch would show the error dialog.
                    pinRepository.changePin(pinData!!, pin)
                    pinData = null
                    notificationRepository.post(BCUiPinViewEventOnPinChanged)
                } catch (exception: Exception) {
                    handleError(exception)
                }
            }
        } else if (pinRepository.isBiometricsAvailable) {
            // The choice goes to a dialog: skip stores the PIN without biometrics, enable stores
            // it with them, and neither path runs until the user taps.
            val skipAction = BCUiDialogModel.ActionModel(
                context.getString(R.string.bcui_button_skip),
                BCUiDialogModel.ActionModel.Type.CANCEL
            )
            skipAction.action = { setupPinCode(pin, false) }
            val enableAction = BCUiDialogModel.ActionModel(
                context.getString(R.string.bcui_pinview_dialog_biometrics_cta),
                BCUiDialogModel.ActionModel.Type.PRIMARY
            )
            enableAction.action = { setupPinCode(pin, true) }
            messageRequestImpl.raise(
                DialogRequest(
                    BCUiDialogModel(
                        R.drawable.bcui_ic_biometrics,
                        R.color.privatra_blue,
                        title = context.getString(R.string.bcui_pinview_dialog_biometrics_title),
                        text = context.getCustomString(R.string.bcui_pinview_dialog_biometrics_message),
                        actions = listOf(skipAction, enableAction)
                    )
                )
            )
        } else {
            // When biometrics are not available, the PIN is stored at once with biometrics off.
            setupPinCode(pin, false)
        }
    }

    /**
     * PinCreated is posted only after setupPin returns; any exception goes to handleError instead.
     */
    private fun setupPinCode(pin: ByteArray, useBiometrics: Boolean) {
        viewModelScope.launch {
            try {
                pinRepository.setupPin(pin, useBiometrics)
                notificationRepository.post(BCUiPinViewEventOnPinCreated)
            } catch (exception: Exception) {
                handleError(exception)
            }
        }
    }

    /**
     * Example: in change mode a correct PIN lands in pinData and the setup screen appears;
     * otherwise it posts PinVerified. A wrong PIN ends quietly, while an exception shows the error
     * dialog.
     */
    private fun unlock(pin: ByteArray) {
        viewModelScope.launch {
            try {
                // A rejected PIN ends here; the failed count it raised updates the verify screen.
                if (!pinRepository.unlock(pin, skipLockUpdate = changingPin)) return@launch
                // While changing the PIN, the verified PIN is kept and the setup screen takes over.
                if (changingPin) {
                    pinData = pin
                    pinViewModel.accept(getPinSetupViewModel())
                } else {
                    notificationRepository.post(BCUiPinViewEventOnPinVerified)
                }
            } catch (exception: Exception) {
                handleError(exception)
            }
        }
    }

    /**
     * Needs the activity for the biometric prompt; without it nothing happens and no event is
     * posted. Success posts PinVerifiedWithBiometrics, and any exception goes to handleError.
     */
    private fun unlockWithBiometrics() {
        activityRef?.get()?.let { activity ->
            viewModelScope.launch {
                try {
                    pinRepository.unlockWithBiometrics(activity)
                    notificationRepository.post(BCUiPinViewEventOnPinVerifiedWithBiometrics)
                } catch (exception: Exception) {
                    handleError(exception)
                }
            }
        }
    }

    /**
     * Order matters: the flags and activity are stored before a model is pushed, because
     * createPinVerifyViewModel reads changingPin and unlockWithBiometrics reads activityRef.
     */
    fun initialize(
        changingPin: Boolean = false,
        withBiometrics: Boolean = false,
        transparentBackground: Boolean = false,
        activity: FragmentActivity
    ) {
        visibility.accept(
            userRepository.pinVerificationEnabled
        )

        // blockingFirst blocks the calling thread until isLocked emits its first value.
        settingsVisible.accept(
            pinRepository.isLocked.blockingFirst() && !changingPin
        )

        this.changingPin = changingPin
        this.withBiometrics = withBiometrics
        this.transparentBackground = transparentBackground
        this.activityRef = WeakReference(activity)

        pinViewModel.accept(if (changingPin) {
            // A PIN can be changed only with a registered SDK; error() throws
            // IllegalStateException before any model is pushed.
            if (pinRepository.sdkState != BCSdkState.SDK_REGISTERED) {
                error("SdkState must be SDK_REGISTERED, otherwise the pin cannot be changed.")
            }
            createPinVerifyViewModel()
        } else {
            // An expression when without else must be exhaustive, so these two branches cover
            // every BCSdkState value.
            when (pinRepository.sdkState) {
                // A new SDK goes to setup, built from the same two flags as getPinSetupViewModel.
                BCSdkState.SDK_NEW -> {
                    PinSetupViewModel(
                        transparentBackground,
                        settingsRepository.getConfig().enableTransparentBackground
                    )
                }
                BCSdkState.SDK_REGISTERED -> {
                    // Biometric unlock is launched when enabled, and the verify model is pushed
                    // either way, so the PIN pad is there as well.
                    if (pinRepository.useBiometrics) {
                        unlockWithBiometrics()
                    }
                    createPinVerifyViewModel()
                }
            }
        })
    }

    /**
     * Disposes the relay and event subscriptions; coroutines in viewModelScope are cancelled by
     * ViewModel itself.
     */
    override fun onCleared() {
        disposables.dispose()

        super.onCleared()
    }
}

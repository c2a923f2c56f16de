package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.disposables.CompositeDisposable

/**
 * Shared state for a PIN screen; subclasses supply the number pad, and every relay starts with
 * the setup-PIN defaults below.
 */
internal abstract class PinViewModel(
    /**
     * Set once at construction and never changed afterwards.
     */
    val isTransparent: Boolean
) {
    val disposables = CompositeDisposable()
    val buttonAction: PublishRelay<Unit> = PublishRelay.create()
    val buttonShowPinInfoAction: PublishRelay<Unit> = PublishRelay.create()
    val onSettingsButtonClicked: PublishRelay<Unit> = PublishRelay.create()

    /**
     * Title, message and titleColor hold resource IDs, not text or color values; they start at the
     * setup-PIN string and the brand blue.
     */
    val title: BehaviorRelay<Int> = BehaviorRelay.createDefault(R.string.bcui_pinview_setupPin)
    val message: BehaviorRelay<Int> = BehaviorRelay.create()
    val titleColor: BehaviorRelay<Int> = BehaviorRelay.createDefault(R.color.privatra_blue)
    val buttonText: BehaviorRelay<Int> = BehaviorRelay.createDefault(R.string.bcui_numberpad_digits4)

    /**
     * The main button and the PIN info button start visible, while the text button starts hidden.
     */
    val buttonVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    val buttonTextButtonVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val buttonShowPinInfoVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    val buttonEnabled: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)

    /**
     * The screen's owner hands a complete PIN on (setup: the confirmed one; verify: each entry).
     */
    var onPinEntered: ((ByteArray) -> Unit)? = null
    var onSettings: (() -> Unit)? = null

    abstract val numberPadViewModel: NumberPadViewModel

    fun buttonClicked() = buttonAction.accept(Unit)

    fun buttonTextButtonClicked() = buttonAction.accept(Unit)

    fun pinInfoClicked() = buttonShowPinInfoAction.accept(Unit)

    fun settingsButtonClicked() {
        onSettingsButtonClicked.accept(Unit)
        onSettings?.invoke()
    }

    /**
     * Disposes every subscription added to disposables.
     */
    fun dispose() {
        disposables.dispose()
    }
}

package at.privatra.sdk.ui.features.pin;

import at.privatra.sdk.ui.R;

import disposable.DisposableSet;

import subject.BooleanSubject;
import subject.ValueSubject;

/**
 * Shared state for a PIN screen; subclasses supply the number pad, and every subject starts with
 * the setup-PIN defaults below.
 */
public abstract class PinViewModel {
    public final DisposableSet disposables = new DisposableSet();
    public final BooleanSubject buttonAction = new BooleanSubject();
    public final BooleanSubject buttonShowPinInfoAction = new BooleanSubject();
    public final BooleanSubject onSettingsButtonClicked = new BooleanSubject();

    /**
     * Title and titleColor hold resource IDs, not text or color values; they start at the
     * setup-PIN string and the brand blue.
     */
    public final ValueSubject title = ValueSubject.withValue(R.string.bcui_pinview_setupPin);

    public final ValueSubject titleColor = ValueSubject.withValue(R.color.privatra_blue);

    public final ValueSubject buttonText = ValueSubject.withValue(R.string.bcui_numberpad_digits4);

    /**
     * The main button and the PIN info button start visible, while the text button starts hidden.
     */
    public final ValueSubject buttonVisibility = ValueSubject.withValue(true);

    public final ValueSubject buttonTextButtonVisibility = ValueSubject.withValue(false);

    public final ValueSubject buttonShowPinInfoVisibility = ValueSubject.withValue(true);

    public final BooleanSubject success = new BooleanSubject();

    /**
     * Set once at construction and never changed afterwards.
     */
    public final boolean transparent;

    public PinViewModel(boolean transparent) {
        this.transparent = transparent;
    }

    public abstract NumberPadViewModel getNumberPadViewModel();

    
    /**
     * Disposes every subscription added to disposables.
     */
    public final void dispose() {
        disposables.dispose();
    }

    
    public final ValueSubject getButtonShowPinInfoVisibility() {
        return buttonShowPinInfoVisibility;
    }

    public final DisposableSet getDisposables$ui_release() {
        return disposables;
    }

    public final BooleanSubject getButtonAction() {
        return buttonAction;
    }

    public final BooleanSubject getButtonShowPinInfoAction() {
        return buttonShowPinInfoAction;
    }

    public final BooleanSubject getOnSettingsButtonClicked() {
        return onSettingsButtonClicked;
    }

    public final ValueSubject getTitle() {
        return title;
    }

    public final ValueSubject getTitleColor() {
        return titleColor;
    }

    public final ValueSubject getButtonText() {
        return buttonText;
    }

    public final ValueSubject getButtonVisibility() {
        return buttonVisibility;
    }

    public final ValueSubject getButtonTextButtonVisibility() {
        return buttonTextButtonVisibility;
    }

    public final BooleanSubject getSuccess() {
        return success;
    }

    public final boolean isTransparent() {
        return this.transparent;
    }
}

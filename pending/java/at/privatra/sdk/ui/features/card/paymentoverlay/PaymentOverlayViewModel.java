package at.privatra.sdk.ui.features.card.paymentoverlay;

import disposable.DisposableSet;

public class PaymentOverlayViewModel {

    public final DisposableSet disposables = new DisposableSet();

    /**
     * Disposes every subscription collected in disposables; call when the overlay is torn down.
     */
    public void dispose$ui_release() {
        disposables.dispose();
    }

    public final DisposableSet getDisposables$ui_release() {
        return disposables;
    }
}

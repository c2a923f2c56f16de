/*
 * Collects the payment overlay's Rx subscriptions in one CompositeDisposable so that dispose()
 * ends all of them together.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay;

import io.reactivex.disposables.CompositeDisposable;

public class PaymentOverlayViewModel {

    public final CompositeDisposable disposables = new CompositeDisposable();

    public void dispose() {
        disposables.dispose();
    }

    public final CompositeDisposable getDisposables() {
        return disposables;
    }
}

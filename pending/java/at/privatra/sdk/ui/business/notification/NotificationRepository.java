package at.privatra.sdk.ui.business.notification;

import observables.Observable;

/**
 * Exposes a separate observable stream for each view or flow. post accepts any BCUiEvent.
 */
public interface NotificationRepository {
    Observable getPrisanoViewEvent();

    Observable getBottomSheetViewEvent();

    Observable getCardViewEvent();

    Observable getChooseProductViewEvent();

    Observable getDialogEvent();

    Observable getGenericChooserViewEvent();

    Observable getNavigationEvent();

    Observable getPaymentViewEvent();

    Observable getPinViewEvent();

    Observable getScanViewEvent();

    Observable getSettingsViewEvent();

    Observable getTutorialEvent();

    Observable getVasWebViewEvent();

    Observable getWebViewEvent();

    void post(BCUiEvent event);
}

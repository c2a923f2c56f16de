package at.privatra.sdk.ui.features.bottomsheet;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

/**
 * Internal event for a closed bottom sheet; tag tells which one closed.
 */
public final class BottomSheetViewEventOnClose extends BottomSheetViewEvent {

    public final String tag;

    public BottomSheetViewEventOnClose(String tag) {
        super(BCUiEventType.INTERNAL, null);
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }
}

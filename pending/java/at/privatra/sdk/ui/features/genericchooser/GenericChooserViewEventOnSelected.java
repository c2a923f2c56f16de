package at.privatra.sdk.ui.features.genericchooser;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

/**
 * Internal event for a chooser selection; index is passed through with no range check.
 */
public final class GenericChooserViewEventOnSelected extends GenericChooserViewEvent {

    public final int index;

    public GenericChooserViewEventOnSelected(int index) {
        super(BCUiEventType.INTERNAL, null);
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}

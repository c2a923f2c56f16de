package at.privatra.sdk.ui.features.card;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

/**
 * Internal event sent when the card container starts or stops scrolling; scrolling holds the new
 * state.
 */
public final class BCUICardViewEventOnCardContainerIsScrolling extends BCUiCardViewEvent {

    public final boolean scrolling;

    public BCUICardViewEventOnCardContainerIsScrolling(boolean scrolling) {
        super(BCUiEventType.INTERNAL, null);
        this.scrolling = scrolling;
    }

    public final boolean isScrolling() {
        return scrolling;
    }
}

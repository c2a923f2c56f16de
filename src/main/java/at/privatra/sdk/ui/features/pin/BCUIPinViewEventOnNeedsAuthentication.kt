/*
 * Singleton PIN-view event of type ALL with no payload.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object BCUIPinViewEventOnNeedsAuthentication : BCUiPinViewEvent(
    BCUiEventType.ALL
)

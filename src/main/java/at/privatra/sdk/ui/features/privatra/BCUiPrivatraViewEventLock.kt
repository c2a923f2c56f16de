package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted each time the PIN repository reports the wallet locked, so the host app can follow the
 * lock state.
 */
object BCUiPrivatraViewEventLock : BCUiPrivatraViewEvent(type = BCUiEventType.EXTERNAL)

package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted each time the PIN repository reports the wallet unlocked, so the host app can follow the
 * lock state.
 */
object BCUiPrivatraViewEventUnlock : BCUiPrivatraViewEvent(type = BCUiEventType.EXTERNAL)

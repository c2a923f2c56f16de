/*
 * A singleton Privatra view event with event type ALL that marks an SDK reset.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPrivatraViewEventOnSdkReset : BCUiPrivatraViewEvent(type = BCUiEventType.ALL)

/*
 * A single shared internal event sent when a dialog closes.
 */
package at.privatra.sdk.ui.presentation.viewservices.dialog

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object EventDialogClosed: DialogEvent(BCUiEventType.INTERNAL)

/*
 * Internal bottom sheet close event, with a tag that may be null.
 */
package at.privatra.sdk.ui.features.bottomsheet

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BottomSheetViewEventOnClose(
    val tag: String?
) : BottomSheetViewEvent(BCUiEventType.INTERNAL)

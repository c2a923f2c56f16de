package at.privatra.sdk.ui.features.bottomsheet

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * [BottomSheetViewEvent] asking the payment screen to open the settings.
 */
internal object BottomSheetViewEventNavigateToSettings : BottomSheetViewEvent(BCUiEventType.INTERNAL)

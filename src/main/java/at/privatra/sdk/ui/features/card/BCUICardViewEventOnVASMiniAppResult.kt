package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The result URL (x-success, x-error or x-cancel) for the mini app in the VAS web view.
 */
internal class BCUICardViewEventOnVASMiniAppResult(val resultUrl: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

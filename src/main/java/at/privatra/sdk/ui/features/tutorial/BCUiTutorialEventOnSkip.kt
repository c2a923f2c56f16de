package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The tutorial was left (skipped, or ended to start onboarding).
 */
object BCUiTutorialEventOnSkip : BCUiTutorialEvent(BCUiEventType.ALL)

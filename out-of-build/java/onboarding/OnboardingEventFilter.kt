/*
 * Serves as a one-argument predicate over UI events: kind picks which event family the argument is
 * cast to, and the result is true only for that family's onboarding subtype.
 */
package onboarding

import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnOnboarding
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import kotlin.jvm.internal.Lambda

class OnboardingEventFilter(arity: Int, @JvmField val kind: Int) : Lambda<Boolean>(arity), (Any?) -> Boolean {
  override fun invoke(msg: Any?): Boolean = when (kind) {
    0 -> (msg as BCUiTutorialEvent) is BCUiTutorialEventOnOnboarding
    1 -> (msg as BCUiCardViewEvent) is BCUiCardViewEventOnOnboarding
    else -> (msg as BCUiVasWebViewEvent) is BCUiVasWebViewEventOnOnboarding
  }

  /**
   * Holds three shared instances, one each for kind codes 0, 1 and 2; passing an event from
   * another family throws ClassCastException at the cast.
   */
  companion object {
    @JvmField val TUTORIAL_EVENT: OnboardingEventFilter = OnboardingEventFilter(1, 0)
    @JvmField val CARD_EVENT: OnboardingEventFilter = OnboardingEventFilter(1, 1)
    @JvmField val VAS_EVENT: OnboardingEventFilter = OnboardingEventFilter(1, 2)
  }
}

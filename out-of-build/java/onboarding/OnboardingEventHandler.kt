/*
 * Handles onboarding-related UI events for an OnboardingServiceImpl, with kind choosing both the
 * event type and the action. Payment and VAS web view events start interception with no title or
 * url, while card events do so only when they are the onboarding subtype, which supplies both.
 * Tutorial events defer the work by subscribing a kind-0 handler to the payment event stream. Pin
 * events feed pinCreatedConsumer.
 */
package onboarding

import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import at.privatra.sdk.ui.utils.rx.subscribeIO
import kotlin.jvm.internal.Lambda

class OnboardingEventHandler(
    @JvmField val service: OnboardingServiceImpl,
    @JvmField val kind: Int,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    when (kind) {
      0 -> {
        val event = p1 as BCUiPaymentViewEvent
        service.interceptOnboarding(null, null)
      }
      1 -> {
        val event = p1 as BCUiTutorialEvent
        // Waits for the next payment view event before intercepting onboarding.
        val obs = ud.k_2(service.notificationRepository.paymentViewEvent, 1)
        // Code 2 sends each emission through DispatchingCallback.accept to the new kind-0 handler,
        // which then intercepts with a null title and url.
        OnboardingEventHandler(service, 0).also { handler -> obs.subscribeIO(DispatchingCallback(handler, 2)) }
      }
      2 -> {
        val event = p1 as BCUiCardViewEvent
        (event as? BCUiCardViewEventOnOnboarding)?.let { e -> service.interceptOnboarding(e.title, e.url) }
      }
      3 -> {
        val event = p1 as BCUiVasWebViewEvent
        service.interceptOnboarding(null, null)
      }
      else -> (p1 as BCUiPinViewEvent).let { event ->
        if (event is BCUiPinViewEventOnPinVerified || event is BCUiPinViewEventOnPinVerifiedWithBiometrics) {
          service.pinCreatedConsumer.accept(false)
        } else if (event is BCUiPinViewEventOnPinCreated) {
          service.pinCreatedConsumer.accept(true)
        }
        Unit
      }
    }
    return Unit
  }
}

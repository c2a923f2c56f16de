package onboarding

import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that starts onboarding with the given title and url. */
fun OnboardingServiceImpl.startOnboardingCoroutine(title: String?, url: String): suspend CoroutineScope.() -> Unit = {
  startOnboarding(title, url)
}

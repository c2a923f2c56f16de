/*
 * Builds the OnboardingServiceImpl by resolving five constructor arguments from the Koin scope; it
 * is registered as a single bound to OnboardingService.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class OnboardingServiceImplFactory : Function2<Scope, ParametersHolder, OnboardingServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        OnboardingServiceImpl(scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}

/*
 * Creates a BCUiWelcomeViewModel for Koin, fetching its two constructor arguments from the scope
 * by the types their parameters declare.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiWelcomeViewModelFactory : Function2<Scope, ParametersHolder, BCUiWelcomeViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiWelcomeViewModel(scope.get(), scope.get())
}

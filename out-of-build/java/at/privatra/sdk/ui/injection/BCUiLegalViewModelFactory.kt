/*
 * Builds a BCUiLegalViewModel for Koin, resolving each of its four constructor arguments
 * separately from the scope by parameter type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiLegalViewModelFactory : Function2<Scope, ParametersHolder, BCUiLegalViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiLegalViewModel(scope.get(), scope.get(), scope.get(), scope.get())
}

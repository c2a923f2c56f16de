/*
 * Creates a BCUiVasWebViewViewModel for Koin, resolving its five constructor arguments from the
 * scope, each by the type of its parameter.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiVasWebViewViewModelFactory : Function2<Scope, ParametersHolder, BCUiVasWebViewViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiVasWebViewViewModel(scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}

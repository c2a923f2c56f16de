/*
 * Builds a BCUiWebViewViewModel for Koin, resolving its three constructor arguments from the scope
 * by their declared parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiWebViewViewModelFactory : Function2<Scope, ParametersHolder, BCUiWebViewViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiWebViewViewModel(scope.get(), scope.get(), scope.get())
}

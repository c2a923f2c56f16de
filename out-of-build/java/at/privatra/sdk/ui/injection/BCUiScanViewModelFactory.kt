/*
 * Creates a BCUiScanViewModel for Koin, resolving its three constructor arguments from the scope
 * by their declared parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiScanViewModelFactory : Function2<Scope, ParametersHolder, BCUiScanViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiScanViewModel(scope.get(), scope.get(), scope.get())
}

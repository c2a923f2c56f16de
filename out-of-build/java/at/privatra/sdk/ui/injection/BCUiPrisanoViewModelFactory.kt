/*
 * Creates a BCUiPrisanoViewModel for Koin, resolving its five constructor arguments from the
 * scope, each by the type its parameter declares.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiPrisanoViewModelFactory : Function2<Scope, ParametersHolder, BCUiPrisanoViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiPrisanoViewModel(scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}

/*
 * Builds a BCUiPrivatraViewModel, which has the most constructor arguments of all the factories
 * here, by resolving ten arguments from the Koin scope; each get call infers its type from the
 * constructor parameter in that position.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiPrivatraViewModelFactory : Function2<Scope, ParametersHolder, BCUiPrivatraViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiPrivatraViewModel(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
}

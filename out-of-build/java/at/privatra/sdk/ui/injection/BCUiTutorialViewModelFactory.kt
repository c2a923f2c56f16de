/*
 * Builds a BCUiTutorialViewModel for Koin, fetching its two constructor arguments from the scope
 * by the types their parameters declare.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiTutorialViewModelFactory : Function2<Scope, ParametersHolder, BCUiTutorialViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiTutorialViewModel(scope.get(), scope.get())
}

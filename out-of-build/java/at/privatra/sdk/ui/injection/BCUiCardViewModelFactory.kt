/*
 * Koin definition that creates a BCUiCardViewModel, resolving its one constructor dependency from
 * the calling scope by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiCardViewModelFactory : Function2<Scope, ParametersHolder, BCUiCardViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiCardViewModel(scope.get())
}

/*
 * Builds a CardContainerViewModel for Koin, resolving both of its constructor arguments from the
 * scope by their declared parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class CardContainerViewModelFactory : Function2<Scope, ParametersHolder, CardContainerViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        CardContainerViewModel(scope.get(), scope.get())
}

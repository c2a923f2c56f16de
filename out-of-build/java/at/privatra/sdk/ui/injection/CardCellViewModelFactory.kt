/*
 * Creates a CardCellViewModel for Koin, fetching its three constructor arguments from the scope by
 * the types their parameters declare.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class CardCellViewModelFactory : Function2<Scope, ParametersHolder, CardCellViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        CardCellViewModel(scope.get(), scope.get(), scope.get())
}

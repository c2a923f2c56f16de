/*
 * Supplies Koin with a BCUiPinViewModel whose six constructor arguments are each fetched from the
 * scope, every get taking its type from the parameter in that position.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiPinViewModelFactory : Function2<Scope, ParametersHolder, BCUiPinViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiPinViewModel(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
}

/*
 * Creates a ChooseProductViewModel for Koin, resolving its single constructor argument from the
 * scope by its declared parameter type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.prisano.product.ChooseProductViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ChooseProductViewModelFactory : Function2<Scope, ParametersHolder, ChooseProductViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        ChooseProductViewModel(scope.get())
}

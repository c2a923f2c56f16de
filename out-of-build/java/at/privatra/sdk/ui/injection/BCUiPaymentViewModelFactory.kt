/*
 * Builds a BCUiPaymentViewModel for Koin by resolving seven constructor arguments from the scope;
 * a type with no loaded definition makes the matching get throw.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiPaymentViewModelFactory : Function2<Scope, ParametersHolder, BCUiPaymentViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiPaymentViewModel(scope.get(), scope.get(), scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}

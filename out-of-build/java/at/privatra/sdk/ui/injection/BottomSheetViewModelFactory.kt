/*
 * Builds a BottomSheetViewModel for Koin, resolving its two constructor arguments from the scope
 * by their declared parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BottomSheetViewModelFactory : Function2<Scope, ParametersHolder, BottomSheetViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BottomSheetViewModel(scope.get(), scope.get())
}

/*
 * Creates a BCUiDialogViewModel for Koin by looking up its only constructor argument in the
 * supplied scope by its declared type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiDialogViewModelFactory : Function2<Scope, ParametersHolder, BCUiDialogViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiDialogViewModel {
        return BCUiDialogViewModel(
            scope.get(),
        )
    }
}

/*
 * Creates a GenericChooserViewModel for Koin, resolving its single constructor argument from the
 * scope by its declared parameter type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class GenericChooserViewModelFactory : Function2<Scope, ParametersHolder, GenericChooserViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        GenericChooserViewModel(scope.get())
}

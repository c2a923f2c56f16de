/*
 * Creates a BCUiSettingsViewModel for Koin, resolving all four of its constructor arguments from
 * the scope by their declared parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiSettingsViewModelFactory : Function2<Scope, ParametersHolder, BCUiSettingsViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiSettingsViewModel(scope.get(), scope.get(), scope.get(), scope.get())
}

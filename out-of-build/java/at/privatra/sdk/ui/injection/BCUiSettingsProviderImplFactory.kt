/*
 * Builds the BCUiSettingsProviderImpl from seven dependencies resolved in the Koin scope;
 * InjectionModules registers it as a single bound to BCUiSettingsProvider, so it is created once
 * and shared.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiSettingsProviderImplFactory : Function2<Scope, ParametersHolder, BCUiSettingsProviderImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiSettingsProviderImpl(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
}

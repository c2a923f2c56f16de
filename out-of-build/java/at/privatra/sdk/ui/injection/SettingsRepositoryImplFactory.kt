/*
 * Builds SettingsRepositoryImpl from three dependencies resolved in the Koin scope by parameter
 * type; it is registered as a single bound to SettingsRepository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SettingsRepositoryImplFactory : Function2<Scope, ParametersHolder, SettingsRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        SettingsRepositoryImpl(
            scope.get(),
            scope.get(),
            scope.get()
        )
}

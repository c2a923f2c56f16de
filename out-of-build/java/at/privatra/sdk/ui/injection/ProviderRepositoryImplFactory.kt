/*
 * Creates the ProviderRepositoryImpl with a no-argument constructor; it is registered as a single
 * bound to ProviderRepository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.provider.ProviderRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ProviderRepositoryImplFactory : Function2<Scope, ParametersHolder, ProviderRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        ProviderRepositoryImpl()
}

/*
 * Builds PinRepositoryImpl from five dependencies resolved in the Koin scope by parameter type; it
 * is registered as a single bound to PinRepository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PinRepositoryImplFactory : Function2<Scope, ParametersHolder, PinRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        PinRepositoryImpl(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
}

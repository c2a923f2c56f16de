/*
 * Builds PrisaNoRepositoryImpl from four dependencies resolved in the Koin scope by parameter
 * type; it is registered as a single bound to PrisaNoRepository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PrisaNoRepositoryImplFactory : Function2<Scope, ParametersHolder, PrisaNoRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        PrisaNoRepositoryImpl(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
}

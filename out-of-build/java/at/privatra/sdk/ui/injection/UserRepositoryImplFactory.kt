/*
 * Builds the UserRepositoryImpl from one dependency resolved in the scope; it is registered as a
 * single bound to UserRepository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.user.UserRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class UserRepositoryImplFactory : Function2<Scope, ParametersHolder, UserRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        UserRepositoryImpl(
            scope.get()
        )
}

/*
 * Builds the NotificationRepositoryImpl from one dependency resolved in the scope; it is
 * registered as a single bound to NotificationRepository.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class NotificationRepositoryImplFactory : Function2<Scope, ParametersHolder, NotificationRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        NotificationRepositoryImpl(
            scope.get()
        )
}

/*
 * Creates the NotificationServiceImpl with a no-argument constructor; it is registered as a single
 * bound to NotificationService.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class NotificationServiceImplFactory : Function2<Scope, ParametersHolder, NotificationServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        NotificationServiceImpl()
}

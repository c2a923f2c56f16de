/*
 * Creates the PinServiceImpl by resolving five constructor arguments from the scope; it is
 * registered as a single bound to PinService.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.pin.PinServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PinServiceImplFactory : Function2<Scope, ParametersHolder, PinServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        PinServiceImpl(scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}

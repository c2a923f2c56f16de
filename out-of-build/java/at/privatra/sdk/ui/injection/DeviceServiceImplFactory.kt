/*
 * Builds the DeviceServiceImpl from two scoped dependencies; it is registered as a single and can
 * also be requested as DeviceService.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DeviceServiceImplFactory : Function2<Scope, ParametersHolder, DeviceServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        DeviceServiceImpl(scope.get(), scope.get())
}

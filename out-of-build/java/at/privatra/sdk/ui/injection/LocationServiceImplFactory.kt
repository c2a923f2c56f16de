/*
 * Creates the LocationServiceImpl for Koin from one scoped dependency; with no bind, it resolves
 * only by this concrete class.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LocationServiceImplFactory : Function2<Scope, ParametersHolder, LocationServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        LocationServiceImpl(scope.get())
}

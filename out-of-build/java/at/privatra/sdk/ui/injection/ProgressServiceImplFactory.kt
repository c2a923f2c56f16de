/*
 * Creates the ProgressServiceImpl from one dependency resolved in the scope; it is registered as a
 * single bound to ProgressService.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ProgressServiceImplFactory : Function2<Scope, ParametersHolder, ProgressServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        ProgressServiceImpl(scope.get())
}

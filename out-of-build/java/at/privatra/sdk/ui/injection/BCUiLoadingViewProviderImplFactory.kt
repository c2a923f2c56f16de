/*
 * Creates a BCUiLoadingViewProviderImpl for Koin; its constructor takes no arguments, so nothing
 * is looked up in the scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiLoadingViewProviderImplFactory : Function2<Scope, ParametersHolder, BCUiLoadingViewProviderImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiLoadingViewProviderImpl()
}

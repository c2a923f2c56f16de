/*
 * Builds a BCUiCardProviderImpl for Koin, filling its single constructor argument from the same
 * scope by the parameter's declared type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCUiCardProviderImplFactory : Function2<Scope, ParametersHolder, BCUiCardProviderImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        BCUiCardProviderImpl(
            scope.get()
        )
}

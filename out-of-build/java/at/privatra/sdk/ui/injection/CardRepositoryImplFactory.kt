/*
 * Builds CardRepositoryImpl from seven dependencies resolved in the Koin scope; it is registered
 * as a single bound to CardRepository, so every request for CardRepository receives this one
 * instance.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class CardRepositoryImplFactory : Function2<Scope, ParametersHolder, CardRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        CardRepositoryImpl(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
}

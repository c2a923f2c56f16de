/*
 * Builds the ReviewServiceImpl from one scoped dependency; it is registered as a single bound to
 * ReviewService.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.review.ReviewServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ReviewServiceImplFactory : Function2<Scope, ParametersHolder, ReviewServiceImpl> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        ReviewServiceImpl(scope.get())
}

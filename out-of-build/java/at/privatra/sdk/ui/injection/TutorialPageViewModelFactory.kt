/*
 * Creates a TutorialPageViewModel with a no-argument constructor, so Koin looks nothing up in the
 * scope for it.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class TutorialPageViewModelFactory : Function2<Scope, ParametersHolder, TutorialPageViewModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        TutorialPageViewModel()
}

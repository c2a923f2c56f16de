/*
 * Asks the settings repository for the tutorial in a suspending call and turns any thrown
 * Exception into a null result.
 */
package privatra.viewmodel.lambdas

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel

class TutorialFetchCoroutine(private val viewModel: BCUiPrivatraViewModel) {

    suspend operator fun invoke(): BCTutorial? {
        return try {
            viewModel.settingsRepository.requestTutorial()
        } catch (e: Exception) {
            null
        }
    }
}

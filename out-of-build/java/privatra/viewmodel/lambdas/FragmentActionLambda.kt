/*
 * Wraps a fragment and a case index as a no-argument function that returns the result of
 * FragmentMessages.resolve(fragment).
 */
package privatra.viewmodel.lambdas

import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragmentImpl
import messages.FragmentMessages

class FragmentActionLambda(val fragment: BCUiPrivatraFragmentImpl, val caseIndex: Int) : () -> Any {

    override fun invoke(): Any {
        // Cases 0 to 4 and else all make the same call, so caseIndex has no effect on the returned
        // value.
        return when (caseIndex) {
            0 -> FragmentMessages.resolve(fragment)
            1 -> FragmentMessages.resolve(fragment)
            2 -> FragmentMessages.resolve(fragment)
            3 -> FragmentMessages.resolve(fragment)
            4 -> FragmentMessages.resolve(fragment)
            else -> FragmentMessages.resolve(fragment)
        }
    }
}

/*
 * Logs failed navigation requests as errors through Timber, including the thrown error.
 */
package navigation

import timber.log.Timber

object NavigationErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error, "Navigation request failed")
    }
}

package navigation

import timber.log.Timber as AppLogger

/**
 * Usable directly as a (Throwable) -> Unit error callback; it only logs.
 */
object NavigationErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        AppLogger.e(error, "Navigation request failed")
    }
}

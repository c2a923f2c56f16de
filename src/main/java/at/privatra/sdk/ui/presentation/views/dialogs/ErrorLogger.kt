/*
 * Rx error handler that logs a throwable's localized message through Timber at error level, used
 * by BCUIDialog.
 */
package at.privatra.sdk.ui.presentation.views.dialogs

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        logError(t!!)
    }

    private fun logError(e: Throwable) {
        Timber.e(e.localizedMessage)
    }
}

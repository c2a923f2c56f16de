/*
 * Runs at app startup through androidx.startup and hands the Application to KoinContext.init.
 */
package at.privatra.sdk.ui

import android.app.Application
import android.content.Context
import at.privatra.sdk.ui.injection.KoinContext

class Initializer : androidx.startup.Initializer<Unit> {

    override fun create(context: Context) {
        // The cast requires applicationContext to be an Application, else ClassCastException.
        KoinContext.init(context.applicationContext as Application)
    }

    override fun dependencies(): List<Class<out androidx.startup.Initializer<*>>> {
        return emptyList()
    }
}

package at.privatra.sdk.ui.injection

import android.app.Application
import app.injection.modules.ModuleDefinitions
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * The SDK's own Koin container, apart from any the host app starts. [init] runs from the
 * androidx.startup [at.privatra.sdk.ui.Initializer]; the container is built on first use.
 */
object KoinContext {

    lateinit var application: Application
        private set

    private val container: Koin by lazy {
        val koinApplication = koinApplication { ModuleDefinitions.koinStarter(this) }
        koinApplication.createEagerInstances()
        koinApplication.koin
    }

    fun init(application: Application) {
        this.application = application
    }

    fun getKoin(): Koin = container
}

package at.privatra.sdk.ui.injection

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import at.privatra.sdk.ui.Initializer
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(KoinInternalApi::class)
@RunWith(RobolectricTestRunner::class)
class KoinStartTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun theManifestStartsKoinAndEveryDefinitionResolves() {
        val app = RuntimeEnvironment.getApplication()
        val startup = app.packageManager.getProviderInfo(
            ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        assertEquals("androidx.startup", startup.metaData.getString(Initializer::class.java.name))
        SdkStart.start()
        // androidx.startup runs each initializer once per process, so a later test of the same
        // sandbox finds the application of the first one
        assertSame(RuntimeEnvironment.getApplication().javaClass, KoinContext.application.javaClass)

        // the screen-bound services take their screen as parameter (a fragment before its
        // creation, or the activity for the window's status bar and the language); the others ignore it
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val koin = KoinContext.getKoin()
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.isNotEmpty())
        for (definition in definitions) {
            // the payment screen's view model reads the token SDK's settings, which only a registered wallet
            // has: PaymentScreenTest resolves it, with one
            if (definition.primaryType == BCUiPaymentViewModel::class) continue
            for (type in listOf(definition.primaryType) + definition.secondaryTypes) {
                val screen: Any = if (type == StatusBarColorManager::class || type == LocaleProvider::class) activity else Fragment()
                assertNotNull(type.toString(), koin.get<Any>(type, null) { parametersOf(screen) })
            }
        }
    }
}

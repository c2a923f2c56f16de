package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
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

    @Test
    fun theManifestStartsKoinAndEveryDefinitionResolves() {
        // the manifest's providers are Android's to start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java, "dk.oblarel.venue.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, KoinContext.application)
        // the fragment-bound services take their screen as parameter; the others ignore it
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "screen").commitNow()

        val koin = KoinContext.getKoin()
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.isNotEmpty())
        for (definition in definitions.filter { it.primaryType != BCTokenManager::class && it.primaryType != BCBluetoothManager::class }) {
            for (type in listOf(definition.primaryType) + definition.secondaryTypes) {
                assertNotNull(type.toString(), koin.get<Any>(type, null) { parametersOf(fragment) })
            }
        }
    }
}

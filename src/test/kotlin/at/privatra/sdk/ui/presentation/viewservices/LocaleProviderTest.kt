/*
 * Checks the Koin LocaleProvider as a lifecycle observer of an activity. While the activity is
 * resumed, the process default locale and the activity's configuration use the first device
 * language the SDK supports. When the activity pauses, both return to the device's first language.
 * The device languages are set through LocaleList before SdkStart.start and restored in tearDown.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.os.LocaleList
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.libraries.com.yariksoffice.lingver.Lib__Lingver
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleProviderTest {
    /**
     * captured when the test instance is created, before the test changes it, so tearDown can
     * restore it.
     */
    private val deviceLocales = LocaleList.getDefault()

    @After
    fun tearDown() {
        SdkStart.stop()
        LocaleList.setDefault(deviceLocales)
        // clears the Lingver singleton's static instance field by reflection, so the next test
        // initialises it anew.
        Lib__Lingver::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theScreensUseTheFirstDeviceLanguageTheSdkSpeaksWhileInFront() {
        val austrian = Locale("de", "AT")
        // the expected result is de-AT, the second entry, so the first entry, French, is skipped
        // as a language the SDK does not speak.
        LocaleList.setDefault(LocaleList(Locale.FRANCE, austrian))
        SdkStart.start()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        activity.lifecycle.addObserver(KoinContext.getKoin().get<LocaleProvider> { parametersOf(activity) })

        // resuming is where the chosen language is applied.
        controller.pause().resume()
        assertEquals(austrian, Locale.getDefault())
        assertEquals(austrian, activity.resources.configuration.locales[0])

        // pausing gives back the device's first language, even though the SDK does not speak it.
        controller.pause()
        assertEquals(Locale.FRANCE, Locale.getDefault())
        assertEquals(Locale.FRANCE, activity.resources.configuration.locales[0])
    }
}

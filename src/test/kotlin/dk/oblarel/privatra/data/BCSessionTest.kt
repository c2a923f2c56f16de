/*
 * Checks that BCSession stores its sound and fingerprint flags in the app's shared preferences and
 * that reset() brings back their defaults. The test reads the preferences file directly alongside
 * the session's getters.
 */
package dk.oblarel.privatra.data

import android.content.Context
import dk.oblarel.privatra.HostForTests
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BCSessionTest {

    /**
     * Drops the process-wide BCSession, so getInstance below builds a new session instead of one
     * an earlier test changed.
     */
    @Before
    fun freshStart() = HostForTests.freshStart()

    @Test
    fun flagsAreStoredInPreferencesAndResetRestoresTheirDefaults() {
        val context = RuntimeEnvironment.getApplication()
        val session = BCSession.getInstance(context)
        // Opens the same preferences file as the session, so the assertions check what was
        // persisted, not only the session's in-memory state.
        val stored = context.getSharedPreferences(
            "at.privatra.sdk.bluecodesdkexmaple.BCSharedPreferences", Context.MODE_PRIVATE)

        assertTrue(session.isSoundEnabled)
        assertFalse(session.isFingerprintEnabled)

        session.setSoundEnabled(false)
        session.setFingerprintEnabled(true)
        session.urlScheme = "venue://retailer"
        // The default of true means a missing key would fail here; only a stored false passes.
        assertFalse(stored.getBoolean("KEY_SOUND", true))
        assertTrue(session.isFingerprintEnabled)

        session.reset()
        // After reset the key is removed, not rewritten, so the getter falls back to its default
        // of true.
        assertFalse(stored.contains("KEY_SOUND"))
        assertTrue(session.isSoundEnabled)
        assertFalse(session.isFingerprintEnabled)
        assertTrue(session.urlScheme == null)
    }
}

/*
 * Checks that the generic chooser screen shows its title and one row per model, and that update
 * replaces the rows with the new ones. waitFor is used instead of a single settle because the rows
 * come through Rx work that lands back on the main looper.
 */
package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.features.ScreenHost
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericChooserTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun theMachinesFoundLaterReplaceTheChoosersList() {
        SdkStart.start()
        // The row text comes from the account's third field, Girocard, as the first wait checks.
        val accounts = listOf(BCUiPayableAccount("c1", "GIRO-1", "Girocard", "https://localhost/giro.png", false))
        val chooser = GenericChooserFragment.createInstance("Pay with", accounts.map { it.toGenericChooserModel() })
        val host = ScreenHost(chooser)
        host.waitFor("rows") { host.texts() == listOf("Pay with", "Girocard") }

        // The wait below needs the old row gone, not merely followed by the new one.
        chooser.update(listOf(GenericChooserModel("Kiosk 42", "https://localhost/kiosk.png")))
        host.waitFor("new rows") { host.texts() == listOf("Pay with", "Kiosk 42") }
    }
}

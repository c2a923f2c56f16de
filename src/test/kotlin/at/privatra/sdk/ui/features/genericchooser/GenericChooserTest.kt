package at.privatra.sdk.ui.features.genericchooser

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.ScreenHost
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericChooserTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun theChooserListsTheAccountsAndReturnsTheTappedRow() {
        SdkStart.start()
        val selected = mutableListOf<Int>()
        KoinContext.getKoin().get<NotificationRepository>().genericChooserViewEvent
            .subscribe { if (it is GenericChooserViewEventOnSelected) selected += it.index }
        val accounts = listOf(
            BCUiPayableAccount("c1", "GIRO-1", "Girocard", "https://localhost/giro.png", false),
            BCUiPayableAccount("c2", "PN-2", "PrisaNo", "https://localhost/pn.png", true)
        )
        val chooser = GenericChooserFragment.createInstance("Pay with", accounts.map { it.toGenericChooserModel() })
        val host = ScreenHost(chooser)
        host.waitFor("rows") { host.texts() == listOf("Pay with", "Girocard", "PrisaNo") }

        chooser.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf(1), selected)

        // the machines found later replace the list
        chooser.update(listOf(GenericChooserModel("Kiosk 42", "https://localhost/kiosk.png")))
        host.waitFor("new rows") { host.texts() == listOf("Pay with", "Kiosk 42") }
    }
}

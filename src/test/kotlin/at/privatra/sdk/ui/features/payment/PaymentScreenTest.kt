package at.privatra.sdk.ui.features.payment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.ScreenHost
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnScan
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import stubs.token.TokenServer

/**
 * The payment screen over a wallet registered at the token server replacement, its cards from the
 * server (the Koin graph's card repository is replaced by one over this test's SDK). Its other jobs
 * start from the example host (ExampleHostPaymentTest); a scanned code does not: the scanner opens
 * through the host app's PrivaTraUI.onScanButtonTap, which the example host does not set.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {
    private val h = TokenSdkHarness()
    private var graphsCards: CardRepository? = null
    private lateinit var client: TokenServer.Client
    private lateinit var cards: CardRepositoryImpl
    private lateinit var host: ScreenHost

    @After
    fun tearDown() {
        // the screen ends with its test (a live one would also answer the next test's events)
        if (::host.isInitialized) host.activity.supportFragmentManager.run {
            beginTransaction().apply { fragments.forEach { remove(it) } }.commitNowAllowingStateLoss()
        }
        graphsCards?.let { original ->
            KoinContext.getKoin().loadModules(listOf(module { single<CardRepository> { original } }), allowOverride = true)
            KoinContext.getKoin().get<ProviderRepository>().cardProvider = null
        }
        h.stop()
        SdkStart.stop()
    }

    /** The screen over a wallet with the card c1 named [name]. */
    private fun screen(name: String): Fragment {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST, appScheme = "venueapp"))
        h.start()
        client = h.registerAndUnlock()
        h.server.addCard(client.id, "c1", "ACTIVE", name).put("timestamp", 1)
        val koin = KoinContext.getKoin()
        cards = CardRepositoryImpl(h.context, h.sdk, koin.get(), koin.get(), koin.get(), koin.get(), DeviceServiceImpl(h.context, koin.get()))
        graphsCards = koin.get<CardRepository>()
        koin.loadModules(listOf(module { single<CardRepository> { cards } }), allowOverride = true)
        koin.get<ProviderRepository>().cardProvider = BCUiCardProviderImpl(cards)
        // asked again until a sync has begun, as the first request can come before the repository subscribes to it
        h.waitUntil("cards synced") {
            if (cards.getCardIds().blockingFirst().isEmpty()) cards.reloadCards()
            cards.getCurrentBarcode() != null
        }
        val screen = BCUiPaymentFragment.createInstance()
        host = ScreenHost(screen)
        return screen
    }

    private fun Fragment.cardScreen() = childFragmentManager.fragments.filterIsInstance<BCUiCardFragment>().single()

    private fun headerTitle(screen: Fragment) =
        screen.cardScreen().view?.findViewById<View>(R.id.cardHeader)?.findViewById<TextView>(R.id.title)?.text?.toString()

    private fun Fragment.dialog() = childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.dialog

    private fun clickDialogButton(screen: Fragment, title: String) {
        host.waitFor("dialog button $title") { screen.dialog()?.isShowing == true && screen.dialog()!!.findButton(title) != null }
        screen.dialog()!!.findButton(title)!!.performClick()
        host.settle()
    }

    private fun android.app.Dialog.findButton(title: String): Button? =
        window!!.decorView.touchables.filterIsInstance<Button>().firstOrNull { it.text.toString() == title }

    @Test
    fun aScannedCodesResultDialogReloadsTheCards() {
        val screen = screen("Girocard")
        host.waitFor("card header") { headerTitle(screen) == "Girocard" }
        h.server.addQrCode("QR-STAMP", "SUCCESS", null, "Stamp collected", "3 of 10")
        h.server.addCard(client.id, "c2", "ACTIVE", "Credit").put("timestamp", 2)
        KoinContext.getKoin().get<NotificationRepository>().post(BCUiScanViewEventOnScan("QR-STAMP"))
        clickDialogButton(screen, "Continue")
        h.waitUntil("new card") { cards.getCardIds().blockingFirst().contains("c2") }
    }
}

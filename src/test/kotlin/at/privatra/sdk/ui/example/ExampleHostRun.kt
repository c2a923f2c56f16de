package at.privatra.sdk.ui.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.FakeAndroidKeyStore
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.token.TokenSharedPreferencesManager
import at.privatra.sdk.ui.Initializer
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.views.progress.ProgressDialog
import app.injection.modules.ModuleDefinitions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.token.TokenServer
import java.time.Duration

/**
 * The example host started as the app starts it (the SDK's androidx.startup initializer, a fresh install), with the
 * token server replacement running; taps what the user taps. close() locks the SDK and stops the server.
 */
class ExampleHostRun : AutoCloseable {
    val h = TokenSdkHarness()
    val host: ActivityController<ExampleHostActivity>
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    init {
        FakeAndroidKeyStore.install()
        TokenSdkHarness.lockLeftOver()
        TokenSharedPreferencesManager.instance = null
        BCTokenManager.Instance.instance = null
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(Initializer::class.java)
        // a fresh install starts a new process: the SDK's Koin graph (here the test process's) is loaded afresh, without
        // the singles made with earlier tests' token SDKs or what tests put in their place
        val sdkModules = with(ModuleDefinitions) { listOf(providerModule, repositoryModule, serviceModule, viewModelModule) }
        KoinContext.getKoin().loadModules(sdkModules.map { m -> module { m(this) } }, allowOverride = true)
        // the process lifecycle is the first test's: the app in the foreground, as the system reports it
        if (!process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        h.server = TokenServer().start()
        h.server.verifySdkHost(TokenSdkHarness.SDK_HOST)
        host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        h.sdk = BCTokenManager.Instance.get()
    }

    /** The screen the root fragment shows. */
    val screen: Fragment? get() = host.get().supportFragmentManager.fragments.first { it is BCUiPrivatraFragment }.childFragmentManager.primaryNavigationFragment

    private fun views(root: View): List<View> = root.withDescendants().filter { it.isShown }

    private fun shown(): List<View> = views(host.get().window.decorView) + (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::views) ?: emptyList())

    fun texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun waitFor(what: String, done: () -> Boolean) = h.waitUntil(what) { Thread.sleep(20); done() }

    /** Taps the shown view with this text, once it shows. */
    fun tap(text: String) {
        waitFor(text) { shown().any { it is TextView && it.text.toString() == text } }
        shown().first { it is TextView && it.text.toString() == text }.performClick()
    }

    fun typePin(pin: String) = pin.forEach { tap(it.toString()) }

    /** A fresh install: welcome, the terms, a new PIN (and the fingerprint, if taken), the server's tutorial; then the wallet. */
    fun firstStart(fingerprint: Boolean = false) {
        assertTrue(screen is BCUiWelcomeFragment)
        tap("Continue")
        waitFor("terms") { screen is BCUiLegalFragment }
        assertNotNull(h.sdk.legal)
        tap("Accept")
        waitFor("PIN set-up") { screen is BCUiPinFragment && "Create your PIN" in texts() }
        typePin("1234")
        waitFor("repeat") { "Repeat your PIN" in texts() }
        typePin("1234")
        tap(if (fingerprint) "Use fingerprint" else "Skip")
        waitFor("tutorial") { screen is BCUiTutorialFragment && "Pay with your phone" in texts() }
        // the tutorial's progress (its ask at the token server) is gone
        assertEquals(emptyList<Fragment>(), host.get().supportFragmentManager.fragments.filter { it is ProgressDialog && it.dialog?.isShowing == true })
        tap("Next")
        waitFor("the tutorial's second page") { "Keep it safe" in texts() }
        // the wallet is registered on the token server, and the accepted terms are not asked again
        assertEquals(BCSdkState.SDK_REGISTERED, h.sdk.state)
        assertNotNull(h.server.client(h.sdk.privaTraID))
        assertNull(h.sdk.legal)
        assertEquals(fingerprint, h.sdk.isFingerprintActive)
        // the replacement server's tutorial has no skip button: the user leaves it as that button does
        KoinContext.getKoin().get<NotificationRepository>().post(BCUiTutorialEventOnSkip)
        waitFor("wallet") { screen is BCUiPaymentFragment }
    }

    /** A settings row takes the tap, not its title. */
    fun tapRow(title: String) {
        var row: View = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }.first()
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }

    /** From the wallet, once a card of the server's shows in it: the header's settings icon. */
    fun openSettings() {
        h.server.addCard(h.sdk.privaTraID, "c1", "ACTIVE", "Girocard")
        KoinContext.getKoin().get<CardRepository>().reloadCards()
        // the card screen's header (the payment screen's own header container stays hidden)
        val icon = { screen!!.requireView().withDescendants().firstOrNull { it.id == R.id.iconSettings && it.isShown } }
        waitFor("settings icon") { icon()?.isEnabled == true }
        // the icon takes no taps within half a second of the device's start (its debounce)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        icon()!!.performClick()
        waitFor("settings") { screen is BCUiSettingsFragment && "Sound" in texts() }
    }

    /** A row of the settings screen takes the tap, not its title. */
    fun tapScreenRow(title: String) {
        // the user scrolls the wallet's items until the row shows
        val list = screen!!.requireView().findViewById<RecyclerView>(R.id.walletItems)
        waitFor(title) { title in texts() || list.scrollBy(0, 100) == Unit && false }
        var row: View = ArrayList<View>().also { screen!!.requireView().findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }.first()
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }

    /** Back from the background: the PIN lock. */
    fun backToThePinLock() {
        backgroundAndBack()
        waitFor("PIN lock") { screen is BCUiPinFragment && "Enter your PIN" in texts() }
    }

    /** The app to the background and back, as the system moves it. */
    fun backgroundAndBack() {
        host.pause().stop()
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        waitFor("locked") { !h.sdk.isUnlocked }
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        host.restart().resume()
    }

    override fun close() {
        try {
            host.pause().stop().destroy()
        } finally {
            h.stop()
        }
    }
}

/** This view and every view below it. */
fun View.withDescendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).withDescendants() } } ?: emptyList())

/** The server's cards c1, c2, ... named [names] ("!X": a suspended card X, "?X": one in onboarding, "~X": one in preview), loaded. */
internal fun ExampleHostRun.walletWith(vararg names: String): TokenServer.Client {
    firstStart()
    val client = h.server.client(h.sdk.privaTraID)
    names.forEachIndexed { i, name ->
        val state = when (name[0]) { '!' -> "SUSPENDED"; '?' -> "ONBOARDING"; '~' -> "PREVIEW"; else -> "ACTIVE" }
        h.server.addCard(client.id, "c${i + 1}", state, name.trimStart('!', '?', '~')).put("timestamp", i + 1)
    }
    backToThePinLock()
    typePin("1234")
    waitFor("the server's cards") { pager()?.adapter?.itemCount == names.size }
    return client
}

internal fun ExampleHostRun.pager() = (screen as? BCUiPaymentFragment)?.view?.findViewById<ViewPager2>(R.id.viewPager)

internal fun Fragment.all(): List<Fragment> = childFragmentManager.fragments.flatMap { listOf(it) + it.all() }

/** Every fragment the host shows, its sheets included. */
internal fun ExampleHostRun.all() = host.get().supportFragmentManager.fragments.flatMap { listOf(it) + it.all() }

/** The page of the card [cardId], once shown. */
internal fun ExampleHostRun.cell(cardId: String): View {
    fun cell() = (screen as? BCUiPaymentFragment)?.all()?.firstOrNull { it is CardCellFragment && it.arguments?.getString("EXTRA_CARD_ID") == cardId && it.view?.isShown == true }
    waitFor("card $cardId") { cell() != null }
    return cell()!!.requireView()
}

/** The token server's word on a payment of card c1 ("success" or "failure"), as its "charge" event carries it. */
internal fun charge(status: String, amount: Int, merchant: String) = JSONObject().put("status", status).put("amount", amount)
    .put("currency", "EUR").put("currency_symbol", "€").put("merchant_name", merchant).put("card_id", "c1")

internal fun ExampleHostRun.forward() = screen!!.childFragmentManager.fragments.filterIsInstance<BCUiCardFragment>().single()
    .requireView().findViewById<View>(R.id.forwardButton).performClick()

/** Taps the button [title] of the message dialog the wallet shows. */
internal fun ExampleHostRun.tapDialogButton(title: String) {
    fun button() = screen!!.childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.dialog
        ?.takeIf { it.isShowing }?.window?.decorView?.touchables?.filterIsInstance<Button>()?.firstOrNull { it.text.toString() == title }
    waitFor("dialog button $title") { button() != null }
    button()!!.performClick()
}

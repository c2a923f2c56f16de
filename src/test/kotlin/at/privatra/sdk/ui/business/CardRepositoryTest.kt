package at.privatra.sdk.ui.business

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.token.TokenServer

/**
 * The card repository over the token SDK the test starts against the token server replacement (the
 * Koin graph keeps the process's first token SDK, so the repository is built here with this one).
 */
@RunWith(RobolectricTestRunner::class)
class CardRepositoryTest {
    private val h = TokenSdkHarness()
    private lateinit var client: TokenServer.Client
    private lateinit var cards: CardRepositoryImpl
    private val koin get() = KoinContext.getKoin()

    @Before
    fun setUp() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST, sendNotificationOnPaymentSuccess = true))
        h.start()
        client = h.registerAndUnlock()
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        // this test's application (the graph keeps the first test's, with what earlier tests left in its
        // alarm manager and media player)
        cards = CardRepositoryImpl(h.context, h.sdk, koin.get(), koin.get(), koin.get(), koin.get(), DeviceServiceImpl(h.context, koin.get()))
        // the repository subscribes to its reload requests on an IO thread, so a request made as soon as it is
        // built can come first and be lost: it is made again until a sync has begun (the app's come on user actions)
        h.waitUntil("cards synced") {
            if (cards.getCardIds().blockingFirst().isEmpty()) cards.reloadCards()
            cards.getCurrentBarcode() != null
        }
    }

    @After
    fun tearDown() {
        h.stop()
        SdkStart.stop()
    }

    private fun barcodeOf(cardId: String) =
        (cards.getCardModel(cardId).blockingFirst()!!.barcodeState as? BarcodeStateLoaded)?.barcode?.barcode

    @Test
    fun cardsAreSyncedAndAMissingBarcodeIsFetchedAgainWithinTenSeconds() {
        assertEquals(listOf("c1"), cards.getCardIds().blockingFirst())
        assertEquals("c1", cards.getCurrentCardId())
        val first = barcodeOf("c1")
        assertEquals(synchronized(h.server) { client.barcodes.last() }, first)
        assertEquals(listOf("c1"), cards.getPayableAccounts().map { it.cardId })

        // an unlock drops the barcodes; the periodic refresh fetches a new one
        koin.get<NotificationRepository>().post(BCUiPinViewEventOnPinVerified)
        h.waitUntil("barcode dropped") { barcodeOf("c1") == null }
        h.waitUntil("barcode refreshed", 15000) { barcodeOf("c1") != null }
        assertNotEquals(first, barcodeOf("c1"))
        assertEquals(synchronized(h.server) { client.barcodes.last() }, barcodeOf("c1"))
    }

    @Test
    fun aPushedPaymentAsksForConfirmationAndItsSuccessSoundsVibratesAndNotifies() {
        val context = h.context
        val user = koin.get<UserRepository>()
        user.canPlaySound = true
        user.canVibrate = true
        val played = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(300, 0) }

        h.server.pushOrder(client.id, "c1", 1250, "Stadium Bar", false)
        h.waitUntil("confirmation asked") { cards.getCardModel("c1").blockingFirst()!!.paymentState is PaymentStateConfirm }
        val asked = cards.getCardModel("c1").blockingFirst()!!.paymentState!!.paymentOverlayModel as PaymentModel
        assertEquals(1250, asked.amount)
        assertEquals("Stadium Bar", asked.merchant)

        h.server.push(client.id, "charge", JSONObject().put("status", "success").put("amount", 1250)
            .put("currency", "EUR").put("currency_symbol", "€").put("merchant_name", "Stadium Bar").put("card_id", "c1"))
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        h.waitUntil("notification scheduled") { alarms.peekNextScheduledAlarm() != null }
        h.waitUntil("sound played") { played.isNotEmpty() }
        val vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertEquals(400L, shadowOf(vibrator).milliseconds)

        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val text = shadowOf(shadowOf(manager).allNotifications.single()).contentText.toString()
        assertTrue(text, text.contains("12.50") && text.contains("Stadium Bar"))
    }
}

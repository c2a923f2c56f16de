/*
 * Drives the harness's SDK against the stub TokenServer. Each test makes the server push an event,
 * waits until the matching app callback has been recorded, answers through the SDK, and checks the
 * state the server keeps. The callbacks append a kind tag and chosen arguments to one shared list,
 * which event() polls, and server state is read under the server's lock. setUp registers and
 * unlocks a client, installs the callbacks and loads card c1 before any push, and tearDown stops
 * the harness.
 */
package at.privatra.sdk.token

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.token.TokenServer
import java.util.Collections

/** Payments and the push channel: the server's events reach the app's callbacks and the SDK's replies reach the server. */
@RunWith(RobolectricTestRunner::class)
class TokenPaymentJobsTest {
    private val h = TokenSdkHarness()
    private lateinit var client: TokenServer.Client
    /**
     * Each entry is a kind tag followed by callback arguments, and for orders, merchant token
     * requests and notifications, index 1 is the transaction id.
     */
    private val events: MutableList<List<Any?>> = Collections.synchronizedList(ArrayList())

    /**
     * One object serves both callbacks, so all events land in one list in arrival order.
     */
    private val app = object : BCTokenManager.BCTokenPaymentCallback, BCTokenManager.BCTokenLoyalityCallback {
        override fun onRequestMerchantTokenConfirmation(cardId: String?, transactionId: Long, message: String?, amount: Int,
            currency: String?, description: String?, merchantName: String?) {
            events.add(listOf("merchant_token", transactionId, amount, merchantName))
        }

        override fun onRequestPaymentConfirmation(cardId: String?, transactionId: Long, interactive: Boolean, amount: Int,
            currency: String?, description: String?, merchantName: String?, acceptTips: Boolean, tipHints: IntArray?,
            type: BCTransactionType?) {
            // tipHints is unwrapped with !!, so a null value throws on the calling thread instead
            // of recording the order.
            events.add(listOf("order", transactionId, cardId, amount, merchantName, acceptTips, tipHints!!.toList()))
        }

        override fun onTokenBurned(token: String?, isFinal: Boolean) {
            events.add(listOf("token_burned", token, isFinal))
        }

        override fun onPaymentDidSucceed(cardId: String?, amount: Int, currency: String?, currencySymbol: String?, merchantName: String?) {
            events.add(listOf("charge_ok", cardId, amount, merchantName))
        }

        override fun onPaymentDidFail(cardId: String?, amount: Int, currency: String?, currencySymbol: String?, merchantName: String?) {
            events.add(listOf("charge_failed", cardId, amount, merchantName))
        }

        override fun onReceiveNotification(cardId: String?, transactionId: Long, title: String?, message: String?, type: BCNotificationType?) {
            events.add(listOf("notification", transactionId, cardId, title, type))
        }

        override fun onMerchantTokenUpdate(message: BCMerchantTokenMessage?) {
            events.add(listOf("merchant_token_update", message!!.state))
        }

        override fun onReceiveLoyaltyNotification() {
            events.add(listOf("loyalty"))
        }
    }

    @Before
    fun setUp() {
        // Callbacks are set only after unlock, and the card list is awaited so that every test
        // starts with c1 known to the SDK.
        h.start()
        client = h.registerAndUnlock()
        h.sdk.setPaymentCallback(app)
        h.sdk.setLoyalityCallback(app)
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        h.result<List<BCCard>> { h.sdk.getCards(it) }
    }

    @After
    fun tearDown() {
        h.stop()
    }

    private fun event(kind: String): List<Any?> {
        // the callbacks add from the SDK's threads: a synchronized list is iterated under its own lock
        h.waitUntil(kind) { synchronized(events) { events.any { it[0] == kind } } }
        // The first entry of a kind wins, so tests clear the list before waiting for a second
        // event of the same kind.
        return synchronized(events) { events.first { it[0] == kind } }
    }

    /**
     * Polls the stub server under its lock until the client has acknowledged the given event id.
     */
    private fun acknowledged(id: Long) = h.waitUntil("ack of $id") { synchronized(h.server) { client.acknowledged.contains(id) } }

    @Test
    fun postQrCode() {
        h.server.addQrCode("shop:42", "webview", "https://localhost/shop/42")
        val answer = h.result<BCTokenQRCodeResponse> { h.sdk.postQRCode("shop:42", it) }
        // A registered code maps "webview" to the WEBVIEW action with its URL, while an unknown
        // code reaches the app as BCTokenInternalException.
        assertEquals(BCTokenQRCodeResponse.QRCodeAction.WEBVIEW, answer.action)
        assertEquals("https://localhost/shop/42", answer.url)
        assertEquals(BCTokenInternalException::class.java, h.outcome<BCTokenQRCodeResponse> { h.sdk.postQRCode("nope", it) }!!.javaClass)
    }

    @Test
    fun pushedOrdersAreApprovedWithATipOrCancelled() {
        val order = h.server.pushOrder(client.id, "c1", 1250, "Stadium Bar", true)
        val pushed = event("order")
        // subList(2, 7) holds card, amount, merchant, acceptTips and tip hints, and with tips
        // accepted the hints are 50 and 100.
        assertEquals(listOf("c1", 1250, "Stadium Bar", true, listOf(50, 100)), pushed.subList(2, 7))
        // The push is acknowledged before the payment is answered.
        acknowledged(pushed[1] as Long)
        assertTrue(h.result<Boolean> { h.sdk.approvePayment(pushed[1] as Long, "c1", 100, it) })
        assertEquals("APPROVED", order.state)
        assertEquals(100, order.tip)
        // A second approval of the transaction that is already approved is refused with
        // BCTokenNotAllowedException.
        assertEquals(BCTokenNotAllowedException::class.java, h.outcome<Boolean> { h.sdk.approvePayment(pushed[1] as Long, "c1", 0, it) }!!.javaClass)

        // The list is cleared so that event("order") finds the second order, not the first.
        events.clear()
        val second = h.server.pushOrder(client.id, "c1", 300, "Kiosk", false)
        assertTrue(h.result<Boolean> { h.sdk.cancelPayment(event("order")[1] as Long, "c1", it) })
        assertEquals("CANCELLED", second.state)
    }

    @Test
    fun approveABarcodeOrder() {
        // A barcode order is approved by its code, the callback returns the order code and its
        // barcode, and the server records the token sent.
        val order = h.server.newBarcodeOrder(client.id)
        var answer: List<String?>? = null
        h.sdk.approvePayment(order.code, "shop-token", object : BCTokenManager.BCTokenApproveResultCallback {
            override fun onResult(token: String?, barcodeCode: String?) {
                answer = listOf(token, barcodeCode)
            }

            override fun onError(exception: BCTokenException) {
                answer = listOf(exception.javaClass.simpleName)
            }
        })
        h.waitUntil("approval") { answer != null }
        assertEquals(listOf(order.code, order.barcode), answer)
        assertEquals("shop-token", order.token)
    }

    @Test
    fun merchantTokenRequestsAreConfirmedOrDeclined() {
        val token = h.server.pushMerchantTokenRequest(client.id, "c1", 990, "Fan Shop")
        val pushed = event("merchant_token")
        // subList(2, 4) holds the amount and the merchant name.
        assertEquals(listOf(990, "Fan Shop"), pushed.subList(2, 4))
        assertTrue(h.result<Boolean> { h.sdk.approveMerchantTokenRequest(pushed[1] as Long, it) })
        // Confirming sets the token's state on the client record to CONFIRMED, and cancelling
        // below sets it to DECLINED.
        assertEquals("CONFIRMED", client.merchantTokens[token])

        events.clear()
        val second = h.server.pushMerchantTokenRequest(client.id, "c1", 10, "Fan Shop")
        assertTrue(h.result<Boolean> { h.sdk.cancelMerchantTokenRequest(event("merchant_token")[1] as Long, it) })
        assertEquals("DECLINED", client.merchantTokens[second])
    }

    @Test
    fun acknowledgeANotification() {
        val path = h.server.pushNotification(client.id, "c1", "Limit", "Your limit changed", "confirm")
        val pushed = event("notification")
        // The pushed type "confirm" arrives as BCNotificationType.CONFIRM, and acknowledging with
        // OK records "ok" under the notification's path.
        assertEquals(listOf("c1", "Limit", BCNotificationType.CONFIRM), pushed.subList(2, 5))
        assertTrue(h.result<Boolean> { h.sdk.acknowledgeNotification(pushed[1] as Long, BCAcknowledgeType.OK, it) })
        assertEquals("ok", client.acknowledgements[path])
    }

    @Test
    fun theAppSignsTheTransactionOfItsBarcode() {
        val barcode = h.result<BCBarcode> { h.sdk.requestBarcodeForCard("c1", it) }.barcode
        // Scanning the barcode makes the SDK sign the transaction, and the first signature
        // verifies.
        h.server.scanBarcode(barcode, 450, "Stadium Bar")
        h.waitUntil("signed_tx") { synchronized(h.server) { client.signedTransactions.isNotEmpty() } }
        assertEquals(true, client.signedTransactions[0].getBoolean("verified"))
        // Scanning the same barcode again yields a signed transaction carrying the code not_found.
        h.server.scanBarcode(barcode, 450, "Stadium Bar")
        h.waitUntil("second signed_tx") { synchronized(h.server) { client.signedTransactions.size == 2 } }
        assertEquals("not_found", client.signedTransactions[1].getString("code"))
    }

    @Test
    fun eventsReachTheAppAndTheServerHearsTheReplies() {
        // push returns the event id that acknowledged waits for.
        val charge = h.server.push(client.id, "charge", JSONObject().put("status", "success").put("amount", 700)
            .put("currency", "EUR").put("currency_symbol", "€").put("merchant_name", "Kiosk").put("card_id", "c1"))
        assertEquals(listOf("c1", 700, "Kiosk"), event("charge_ok").subList(1, 4))
        acknowledged(charge)
        h.server.push(client.id, "token_burned", JSONObject().put("token", "t-1").put("final", false))
        // The final flag passes through as it was sent.
        assertEquals(listOf("t-1", false), event("token_burned").subList(1, 3))
        h.server.push(client.id, "merchant_token_update", JSONObject().put("card_id", "c1").put("header_message", "Fan Shop")
            .put("footer_message", "revoked").put("state", "revoked"))
        // The state string "revoked" maps to the REVOKED constant.
        assertEquals(BCMerchantTokenState.REVOKED, event("merchant_token_update")[1])
        // The expiry is one minute ahead, so the message raises the loyalty callback and becomes
        // validatedLoyaltyNotification.
        h.server.push(client.id, "message", JSONObject().put("title", "Goal!").put("body", "A free drink")
            .put("expires_at", System.currentTimeMillis() + 60000))
        event("loyalty")
        assertEquals("Goal!", h.sdk.validatedLoyaltyNotification!!.title)
        h.server.push(client.id, "ping", JSONObject().put("nonce", "n1"))
        // A ping is answered with a pong carrying the same nonce.
        h.waitUntil("pong") { synchronized(h.server) { client.pongs.any { it.optString("nonce") == "n1" } } }
    }

    @Test
    fun eventsMissedWhileLockedComeAsCachedEventsAndTheChannelComesBackAfterADrop() {
        h.lock()
        // Locking makes the client leave the channel before anything is pushed.
        h.waitUntil("left") { synchronized(h.server) { !client.joined } }
        val first = h.server.push(client.id, "token_burned", JSONObject().put("token", "t-2"))
        assertTrue(h.result<Boolean> { h.sdk.unlockWithPin(TokenSdkHarness.PIN.toByteArray(), false, it) })
        // The event pushed while locked arrives after unlock with isFinal true, although the
        // pushed JSON has no final field.
        assertEquals(listOf("t-2", true), event("token_burned").subList(1, 3))
        acknowledged(first)

        // Joins are counted before the drop, so only a new join satisfies the wait below.
        val joins = client.joins
        // the retry budget is process-wide: SDKs of earlier test classes that retried may have used it up already
        // (the drop's error callback reads it at once), and those that still retry must not use it up meanwhile
        TokenWebSocketManagerImpl.connectCount = 0
        h.server.dropConnection(client.id)
        // The reconnect gets up to 30000 ms.
        h.waitUntil("rejoined", 30000) {
            TokenWebSocketManagerImpl.connectCount = 0
            synchronized(h.server) { client.joined && client.joins > joins }
        }
        h.server.push(client.id, "charge", JSONObject().put("status", "failure").put("amount", 5)
            .put("currency", "EUR").put("currency_symbol", "€").put("merchant_name", "Kiosk").put("card_id", "c1"))
        // A failed charge pushed after the rejoin reaches onPaymentDidFail, which shows that the
        // restored channel delivers events.
        assertEquals(listOf("c1", 5, "Kiosk"), event("charge_failed").subList(1, 4))
    }
}

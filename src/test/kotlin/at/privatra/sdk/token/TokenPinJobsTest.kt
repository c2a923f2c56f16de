package at.privatra.sdk.token

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registration, unlock, PIN change, lock and reset against the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class TokenPinJobsTest {
    private val h = TokenSdkHarness()

    @Before
    fun setUp() {
        h.start()
    }

    @After
    fun tearDown() {
        h.stop()
    }

    @Test
    fun setupPinRegistersAClientWithACertificateAWalletAndTheChannel() {
        val client = h.register()
        assertEquals(BCSdkState.SDK_REGISTERED, h.sdk.state)
        assertEquals(client.userId, BCTokenManager.Instance.instance!!.session!!.userId)
        assertNotNull(client.walletSecret)
        assertEquals(4, h.sdk.pinLength)
        assertTrue(client.requests.contains("GET wallet"))
        h.waitUntil("channel joined") { client.joined }
    }

    @Test
    fun unlockMovesToAnEcKeyAndSignedRequests() {
        val client = h.registerAndUnlock()
        assertEquals(2, client.certificates.size)
        assertEquals("EC", client.certificates.values.last().publicKey.algorithm)
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        val cards = h.result<List<BCCard>> { h.sdk.getCards(it) }
        assertEquals(listOf("c1"), cards.map { it.id })
        assertEquals("GET wallet", client.requests.last())
    }
}

/*
 * Runs the SDK's wallet calls against the server from a registered and unlocked state. These cover
 * card lists and detail, removal, menus, barcodes, web view URLs, tutorial and tokens, retailers,
 * the onboarding check, getters and legal terms. setUp puts two cards on the server: c1 is active
 * and c2 is suspended. Most tests call cards() first, so the SDK also holds the list locally as
 * offlineCards. tearDown locks the SDK and closes the server.
 */
package at.privatra.sdk.token

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.token.TokenServer

/** Wallet, cards and the server's other data, through BCTokenManager against the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class TokenWalletJobsTest {
    private val h = TokenSdkHarness()
    private lateinit var client: TokenServer.Client

    @Before
    fun setUp() {
        h.start()
        // The unlock moves the client to its EC key and signed requests before any card is added.
        client = h.registerAndUnlock()
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        h.server.addCard(client.id, "c2", "SUSPENDED", "Mastercard")
    }

    @After
    fun tearDown() {
        h.stop()
    }

    /**
     * Fetches the card list; tests also call it for its side effect of filling offlineCards.
     */
    private fun cards() = h.result<List<BCCard>> { h.sdk.getCards(it) }

    @Test
    fun walletCardsAndTheWalletsUrls() {
        assertEquals(listOf("c1", "c2"), cards().map { it.id })
        assertEquals(listOf("c1", "c2"), h.sdk.offlineCards.map { it.id })
        assertEquals(BCCardState.SUSPENDED, h.sdk.offlineCards[1].state)
        // Each URL is the server's base URL plus a web path, with the client id as a query
        // parameter.
        assertEquals("${TokenServer.BASE_URL}/web/portal?client=${client.id}", h.result<String> { h.sdk.getPortalUrl(it) })
        assertEquals("${TokenServer.BASE_URL}/web/new_card?client=${client.id}", h.result<String> { h.sdk.getNewCardUrl(it) })
        assertEquals("${TokenServer.BASE_URL}/web/bottom_sheet?client=${client.id}",
            h.result<String> { h.sdk.getBottomSheetWebViewUrl(it) })
        assertFalse(h.sdk.isShowDefaultCard)
        assertTrue(h.sdk.isShowCardSettings)
    }

    @Test
    fun cardDetailAndA404ForACardTheServerNoLongerHolds() {
        cards()
        // Adding c1 again replaces its state and name on the server. getCardDetail returns the new
        // name and updates the first local entry.
        h.server.addCard(client.id, "c1", "PREVIEW", "Girocard new")
        assertEquals("Girocard new", h.result<BCCard> { h.sdk.getCardDetail("c1", it) }.displayName)
        assertEquals(BCCardState.PREVIEW, h.sdk.offlineCards[0].state)
        client.cards.remove("c2")
        // A card removed from the server and a card it never had both yield
        // BCTokenNoCardException.
        assertEquals(BCTokenNoCardException::class.java, h.outcome<BCCard> { h.sdk.getCardDetail("c2", it) }!!.javaClass)
        assertEquals(BCTokenNoCardException::class.java, h.outcome<BCCard> { h.sdk.getCardDetail("c9", it) }!!.javaClass)
    }

    @Test
    fun removeCardOnTheServerAndLocally() {
        cards()
        // Removal deletes the card both on the server and from offlineCards.
        assertTrue(h.result<Boolean> { h.sdk.removeCard("c1", it) })
        assertEquals(listOf("c2"), client.cards.keys.toList())
        assertEquals(listOf("c2"), h.sdk.offlineCards.map { it.id })
        client.cards.clear()
        assertEquals(BCTokenNoCardException::class.java, h.outcome<Boolean> { h.sdk.removeCard("c2", it) }!!.javaClass)
    }

    @Test
    fun cardMenusAndTheDefaultMenuWhenTheServerHasNone() {
        cards()
        val menus = h.result<BCCardMenu> { h.sdk.requestCardMenus(it) }
        // The wallet section carries the client id, and the card sections follow the server's card
        // order.
        assertEquals(client.id, menus.walletSection!!.uniqueId)
        assertEquals(listOf("c1", "c2"), menus.cardSection!!.map { it.uniqueId })
        val one = h.result<BCCardMenu> { h.sdk.requestCardMenuItemsForCard("c2", it) }
        assertEquals(listOf("c2"), one.cardSection!!.map { it.uniqueId })
        val unknown = h.result<BCCardMenu> { h.sdk.requestCardMenuItemsForCard("c9", it) }
        // An unknown card still yields a menu, whose wallet section has the default display name.
        assertEquals("Example Pay", unknown.walletSection!!.displayName)
    }

    @Test
    fun barcodeForACardOpensASessionOnTheServer() {
        cards()
        val barcode = h.result<BCBarcode> { h.sdk.requestBarcodeForCard("c1", it) }
        // The server records each barcode it issues.
        assertEquals(listOf(barcode.barcode), client.barcodes)
        assertEquals(BCTokenCardInvalidStateException::class.java,
            runCatching { h.sdk.requestBarcodeForCard("c2", null) }.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun webViewUrls() {
        cards()
        val base = TokenServer.BASE_URL + "/web/"
        assertEquals(base + "timeline?client=${client.id}", h.result<String> { h.sdk.requestTimelineViewUrl(it) })
        assertEquals(base + "payment_success/current?client=${client.id}", h.result<String> { h.sdk.requestVasPaymentSuccessUrl(it) })
        assertEquals(base + "discover?client=${client.id}", h.result<String> { h.sdk.requestDiscoverViewUrl(it) })
        // The portal deep link puts card, callback and client as query parameters, in that order.
        assertEquals(base + "portal/limits?card=c1&callback=app://back&client=${client.id}",
            h.result<String> { h.sdk.requestPortalUrlForCard("c1", "app://back", BCPortalDeepLink.LIMITS, it) })
        assertEquals(base + "onboarding?callback=app://done&client=${client.id}",
            h.result<String> { h.sdk.requestOnboardingUrl("app://done", it) })
        // The terms URL does not come from the server's base URL.
        assertEquals("https://www.example/de/rechtliches", h.result<String> { h.sdk.requestTermsOfConditionsUrl(it) })
    }

    @Test
    fun tutorialCardRequestTokenRetailerAndLoyaltyClaim() {
        assertEquals(2, h.result<BCTutorial> { h.sdk.requestTutorial(it) }.pages.size)
        assertEquals(client.cardRequestTokens, listOf(h.result<String> { h.sdk.requestCardRequestToken(it) }))
        h.server.addRetailer("shop1", "Corner Shop", "https://localhost/shop.png", "#ff0000")
        // The lookup uses upper case for a retailer added as shop1, and the test expects it to
        // match.
        val retailer = h.result<BCRetailer> { h.sdk.getRetailerDetail("SHOP1", it) }
        assertEquals("Corner Shop", retailer.displayName)
        assertEquals(BCTokenInternalException::class.java, h.outcome<BCRetailer> { h.sdk.getRetailerDetail("none", it) }!!.javaClass)
        assertEquals(client.loyaltyClaimTokens, listOf(h.result<String> { h.sdk.requestLoyaltyClaimToken(it) }))
    }

    @Test
    fun hasOnboardedCardsAsksTheServer() {
        // Answers true while the server holds cards for the client, and false after they are
        // cleared.
        assertTrue(h.result<Boolean> { h.sdk.hasOnboardedCards(TokenSdkHarness.SDK_HOST, it) })
        client.cards.clear()
        assertFalse(h.result<Boolean> { h.sdk.hasOnboardedCards(TokenSdkHarness.SDK_HOST, it) })
    }

    @Test
    fun identityAndSettingsGetters() {
        assertEquals(client.id, h.sdk.privaTraID)
        // Reading activeUserId throws BCTokenNotAllowedException.
        assertEquals(BCTokenNotAllowedException::class.java, runCatching { h.sdk.activeUserId }.exceptionOrNull()!!.javaClass)
        assertEquals(4, h.sdk.pinLength)
        assertEquals(0, h.sdk.numOfFailedUnlocks)
        assertEquals(5, h.sdk.numOfMaxUnlockAttempts)
        assertTrue(h.sdk.isUnlocked)
        assertEquals(BCTokenManager.Environment.STAGING, h.sdk.environment)
        h.sdk.setCardIndex(3)
        assertEquals(3, h.sdk.lastCardIndex)
        h.sdk.setLanguages(listOf(java.util.Locale.ENGLISH))
        // Setting English as the language makes the SDK's HTTP client use BCLanguage.EN.
        assertEquals(BCLanguage.EN, BCTokenManager.Instance.instance!!.httpClient!!.language)
        assertNull(h.sdk.uiSdkConfig)
    }

    @Test
    fun legalTermsFromTheAppsProviderUntilAccepted() {
        // syncLegal takes its terms from the app's provider, and the SDK keeps them as legal until
        // acceptLegalTerms clears it.
        h.sdk.setCustomLegalProvider { BCLegal(3, "https://localhost/privacy", "https://localhost/terms") }
        assertEquals(3, h.result<BCLegal> { h.sdk.syncLegal(it) }.getVersion())
        assertEquals(3, h.sdk.legal!!.getVersion())
        assertEquals("https://localhost/privacy", h.sdk.privacyUrl)
        h.sdk.acceptLegalTerms()
        assertNull(h.sdk.legal)
    }
}

/*
 * Checks that a card's JSON maps to BCCard and survives the toJson form the card store keeps. Also
 * checks that menu sections map their item types and follow the order of the cards.
 */
package at.privatra.sdk.token

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class TokenJsonMappingTest {

    /**
     * The reference holds escaped quotes and a backslash, and the overlay nests a button, so the
     * round trip below exercises escaping and nested objects.
     */
    private val cardJson = """
        {"id":"c1","reference":"ref \"1\" \\ 2","state":"ACTIVE","display_name":"Girocard","timestamp":1700000000,
         "webview_url":"https://localhost/card","portal_url":"https://localhost/portal",
         "bank":{"country":"AT","name":"Bank","logo_url":"https://localhost/logo.png","background_color":"#112233"},
         "features":{"prisano":true},"limit":{"amount":5000,"used":1200,"currency":"EUR"},"barcode_color":"#000000",
         "overlay":{"title":"Suspended","type":"BLOCKER","primary_button":{"label":"OK","action":"HIDE"}}}
    """.trimIndent()

    @Test
    fun walletCardMapsToTheAppsCardAndSurvivesTheStoredForm() {
        val dto = TokenCardDto()
        dto.fromJson(JSONObject(cardJson))
        val card = dto.toBCCard()
        assertEquals("c1", card.id)
        assertEquals(BCCardState.ACTIVE, card.state)
        assertEquals("Bank", card.bankName)
        // bank.name and bank.background_color end up in flat fields, and features.prisano ends up
        // in isPrisanoEnabled.
        assertEquals("#112233", card.backgroundColor)
        assertTrue(card.isPrisanoEnabled)
        assertEquals(1700000000L, card.timestamp)
        // The limit object maps to amount, used and currency, and the BCLimit values are compared
        // with equals.
        assertEquals(BCLimit(5000, 1200, "EUR"), card.limit)
        // Expected to be true although the JSON has no field of that name.
        assertEquals(true, card.showPrivatraLogo)

        // the card store keeps cards in the form toJson writes, quotes, backslashes and overlay too
        val stored = JsonSerializable.fromJson(TokenCardDto::class.java, dto.toJson()).toBCCard()
        assertEquals(card.id, stored.id)
        assertEquals(card.reference, stored.reference)
        assertEquals(card.bankName, stored.bankName)
        assertEquals(card.timestamp, stored.timestamp)
        assertEquals(card.limit, stored.limit)
        assertEquals("Suspended", stored.overlay?.title)
        assertEquals(card.overlay, stored.overlay)
        assertTrue(stored.isPrisanoEnabled)
    }

    @Test
    fun menuMapsSectionsAndOrdersCardSectionsLikeTheCards() {
        // The card sections arrive as c2 then c1, the reverse of the card order used below, and
        // item types are lowercase strings.
        val json = """
            {"wallet_section":{"id":"w","display_name":"Wallet","items":[{"title":"Help","url":"https://localhost/help","type":"url"}]},
             "card_sections":[{"id":"c2","display_name":"Second","items":[]},{"id":"c1","display_name":"First","items":[{"title":"Sound","type":"toggle"}]}]}
        """.trimIndent()
        val menu = toBCCardMenu(BCTokenDtoCardMenu.fromJson(json))
        assertEquals("Wallet", menu.walletSection!!.displayName)
        // The lowercase "url" becomes the URL constant.
        assertEquals(BCCardMenuItemType.URL, menu.walletSection!!.items!!.first.type)

        val dto = TokenCardDto()
        dto.fromJson(JSONObject(cardJson))
        val second = TokenCardDto()
        // The quoted "c1" appears only in the id field, so this copy differs from the first card
        // in its id alone.
        second.fromJson(JSONObject(cardJson.replace("\"c1\"", "\"c2\"")))
        // sortByCards reorders the sections to match the card list, c1 then c2.
        val sorted = sortByCards(menu, LinkedList(listOf(dto.toBCCard(), second.toBCCard())))
        assertEquals(listOf("c1", "c2"), sorted.cardSection!!.map { it.uniqueId })
        // The first section is now c1's, and its one item is the toggle.
        assertEquals(BCCardMenuItemType.TOGGLE, sorted.cardSection!![0].items!!.first.type)
        // An empty object gives a menu with no wallet section.
        assertNull(toBCCardMenu(BCTokenDtoCardMenu.fromJson("{}")).walletSection)
    }
}

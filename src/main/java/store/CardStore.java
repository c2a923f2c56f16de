package store;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCTokenSDKLockedException;
import at.privatra.sdk.token.CardEntry;
import at.privatra.sdk.token.JsonSerializable;
import at.privatra.sdk.token.TokenCardDto;
import at.privatra.sdk.token.TokenSharedPreferencesManager;

/**
 * The wallet's cards, kept encrypted under the secret ("KEY_CARDS") and loaded on first use after
 * unlock, plus the cached offline barcodes per card (at most maxBarcodes each).
 */
public final class CardStore {

    public final int maxBarcodes;
    public boolean loaded;
    public TokenSharedPreferencesManager storage;
    public byte[] secret;
    public LinkedHashMap<String, TokenCardDto> cards;
    public HashMap<String, CardEntry> cardEntries;

    public CardStore(int maxBarcodes, boolean loaded) {
        this.maxBarcodes = maxBarcodes;
        this.loaded = loaded;
    }

    /**
     * Forgets the cards, barcodes and secret (locking).
     */
    public void clear() {
        secret = null;
        loaded = false;
        cards = new LinkedHashMap<>();
        cardEntries = new HashMap<>();
    }

    public void ensureUnlocked() throws BCTokenSDKLockedException {
        if (secret == null) {
            throw new BCTokenSDKLockedException();
        }
    }

    /**
     * Reads the stored cards once per unlock; unreadable cards leave the store empty.
     */
    public void ensureLoaded() throws BCTokenSDKLockedException {
        ensureUnlocked();
        if (loaded) {
            return;
        }
        LinkedHashMap<String, TokenCardDto> stored = new LinkedHashMap<>();
        String json = storage.storage.getDecryptedString("KEY_CARDS", secret);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    TokenCardDto card = JsonSerializable.fromJson(TokenCardDto.class, array.get(i).toString());
                    stored.put(card.id, card);
                }
            } catch (Exception e) {
                stored.clear();
            }
        }
        cards = stored;
        loaded = true;
    }

    public LinkedList<BCCard> loadCards() throws BCTokenSDKLockedException {
        ensureLoaded();
        LinkedList<BCCard> result = new LinkedList<>();
        for (TokenCardDto card : cards.values()) {
            result.add(card.toBCCard());
        }
        return result;
    }

    public List<BCCard> getCards() throws BCTokenSDKLockedException {
        return loadCards();
    }

    /**
     * The card with this id (or reference); null when not held.
     */
    public BCCard getCard(String cardId) throws BCTokenSDKLockedException {
        String id = getServerCardId(cardId);
        return id == null ? null : cards.get(id).toBCCard();
    }

    /**
     * The server's id of the card with this id or reference; null when not held.
     */
    public String getServerCardId(String cardId) throws BCTokenSDKLockedException {
        ensureLoaded();
        if (cardId == null) {
            return null;
        }
        if (cards.containsKey(cardId)) {
            return cardId;
        }
        for (TokenCardDto card : cards.values()) {
            if (cardId.equals(card.reference)) {
                return card.id;
            }
        }
        return null;
    }

    /**
     * Drops barcodes of cards no longer held.
     */
    public void validateCache() {
        cardEntries.keySet().retainAll(cards.keySet());
    }

    public void loadCache() throws BCTokenSDKLockedException {
        ensureLoaded();
    }

    public void putBarcodes(String cardId, LinkedList barcodes) {
        CardEntry entry = new CardEntry();
        while (barcodes.size() > maxBarcodes) {
            barcodes.removeLast();
        }
        entry.barcodes = barcodes;
        cardEntries.put(cardId, entry);
    }
}

/*
 * Loads the wallet from the server and brings the session and local stores in line with it.
 * handleBackground sends a signed GET to wallet, optionally carrying the current unlock type as
 * pin_entry_mode. It parses cards, URLs, display flags and UI config from the body and writes them
 * to preference storage and to session fields. It then replaces the card store with a merge of
 * server and stored cards and records whether any onboarded card exists. handleResult resets the
 * unlock type before handing the card list to the callback.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;

import store.CardStore;
import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;


import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FetchWalletTask extends BCBackgroundTask<Void, Void, List<BCCard>> {

    public final TokenManagerCore components;
    public final BCTokenManager.BCTokenResultCallback<List<BCCard>> callback;

    public FetchWalletTask(TokenManagerCore components, BCTokenManager.BCTokenResultCallback<List<BCCard>> callback) {
        this.components = components;
        this.callback = callback;
    }

    @Override
    public final List<BCCard> handleBackground(Void... voids) throws BCRestHttpRequestException, BCTokenSDKLockedException, WrappedTokenException, JSONException {
        TokenHttpClient httpClient = components.httpClient;
        String token = components.session.getJwtToken();
        // The unlock type is reset only in handleResult, so after a failed fetch the next attempt
        // sends the same pin_entry_mode again.
        BCUnlockType unlockType = components.session.unlockType;
        boolean useHeaderSignature = httpClient.isHeaderSignatureEnabled();

        // create query map for pin entry mode
        LinkedHashMap<String, Object> query = new LinkedHashMap<>();
        if (unlockType != null) {
            String unlockTypeName = unlockType.getUnlockTypeName();
            if (!TextUtils.isEmpty(unlockTypeName)) {
                query = new LinkedHashMap<>();
                // The same map feeds both the signed path built through TokenHttpClient.buildQuery
                // and the request's query, so the signature and the request see the same
                // parameters.
                query.put("pin_entry_mode", unlockTypeName);
            }
        }

        // request wallet with header signature, rest template, ...
        BCRestRequest request = new BCRestRequest(
                "wallet",
                BCRestRequestMethod.GET,
                httpClient.buildHeaders(useHeaderSignature, token, BCRestRequestMethod.GET.name(), MessageBuilder.newBuilder("wallet").append(TokenHttpClient.buildQuery(query)).toString(), null),
                query,
                httpClient.certificateSpec
        );
        httpClient.applyRootUrl(httpClient.resolveHost(useHeaderSignature));
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);

        // check if any error has been thrown
        TokenHttpClient.checkResponse(response);

        // read the jwt from the response header or, failing that, from the response body
        List<String> jwtHeader = response.getResponseHeaderEntry("X-JWT");
        if (jwtHeader == null) {
            String responseBody = response.getResponseBody();
            if (responseBody != null) {
                JSONObject jObject = new JSONObject(responseBody);
                if (!jObject.isNull("jwt")) {
                    String responseJwt = jObject.getString("jwt");
                }
            }
        } else {
            String header = jwtHeader.get(0);
        }

        // extract the data from the response body
        List<TokenCardDto> cards = null;
        String newCardUrl = null;
        String webViewUrl = null;
        String newWebViewUrl = null;
        // These defaults hold only when the response has no body; with a body, both display flags
        // default to true when their keys are missing. For example, no body gives showDefaultCard
        // false, while a body without show_default_card gives true.
        boolean showDefaultCard = false;
        boolean showCardSettingsIcon = false;
        BCUiSdkConfig uiSdkConfig = null;
        boolean enableExtendedCustomTextProvider = false;

        String responseBody = response.getResponseBody();
        if (responseBody != null) {
            JSONObject jObject = new JSONObject(responseBody);

            // isNull is true both for a missing key and for a JSON null, and either case leaves
            // cards null, so the merge below treats the wallet as empty.
            if (!jObject.isNull("cards")) {
                cards = new LinkedList<>();
                // The array goes back to JSON text because BCTokenJsonUtil.fromJsonArray is called
                // with a string.
                String jObjectString = jObject.getJSONArray("cards").toString();

                // parse json
                cards.addAll(BCTokenJsonUtil.fromJsonArray(TokenCardDto.class, jObjectString));
            }

            if (!jObject.isNull("new_card_url")) {
                newCardUrl = jObject.getString("new_card_url");
            }

            if (!jObject.isNull("webview_url")) {
                webViewUrl = jObject.getString("webview_url");
            }

            if (!jObject.isNull("new_webview_url")) {
                newWebViewUrl = jObject.getString("new_webview_url");
            }

            showDefaultCard = jObject.optBoolean("show_default_card", true);

            showCardSettingsIcon = jObject.optBoolean("show_card_settings_icon", true);

            if (!jObject.isNull("ui_sdk_config")) {
                // The config is read as a string and parsed; below it is stored again in its
                // toJson form.
                String jObjectString = jObject.getString("ui_sdk_config");
                uiSdkConfig = BCUiSdkConfig.Companion.fromJson(jObjectString);
            }

            enableExtendedCustomTextProvider = jObject.optBoolean("enable_extended_custom_text_provider", false);
        }

        // stash relevant data in shared preferences
        try {
            // The key, including its leading space, must match the one TokenSession.getPortalUrl
            // reads. A failed write is only logged, and the session field is set regardless.
            components.session.storage.storage.putString(" KEY_PORTAL_URL", webViewUrl);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PORTAL URL to shared preferences!");
        }
        components.session.portalUrl = webViewUrl;

        try {
            // This must stay equal to the key that TokenSession.getNewCardUrl reads.
            components.session.storage.storage.putString(" KEY_NEW_CARD_URL", newCardUrl);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NEW CARD URL to shared preferences!");
        }
        components.session.newCardUrl = newCardUrl;

        try {
            components.session.storage.storage.putString(" KEY_BOTTOM_SHEET_WEB_VIEW_URL", newWebViewUrl);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put BOTTOM SHEET WEB VIEW URL to shared preferences!");
        }
        components.session.webViewUrl = newWebViewUrl;

        // merge the received cards into the stored ones, dropping deleted cards
        CardStore cardStore = components.session.cardStore;
        // Both calls must run before the merge reads cardStore.cards, because stored objects are
        // reused for known ids.
        cardStore.ensureUnlocked();
        cardStore.ensureLoaded();
        LinkedHashMap<String, TokenCardDto> mergedCards = new LinkedHashMap<>();
        // Merge rules: DELETED cards are dropped, known ids keep their stored object and are
        // updated from the response, and new ids are added. Stored cards that the response omits
        // disappear because the whole map is replaced. Order follows the response. An unknown
        // state string makes valueOf throw, which aborts the task before the store is replaced.
        // A wallet without "cards" holds none.
        for (TokenCardDto card : cards != null ? cards : new LinkedList<TokenCardDto>()) {
            if (BCCardState.valueOf(card.state) != BCCardState.DELETED) {
                if (((LinkedHashMap) cardStore.cards).containsKey(card.id)) {
                    TokenCardDto storedCard = (TokenCardDto) ((LinkedHashMap) cardStore.cards).get(card.id);
                    // Copying into the stored instance keeps its identity, so code already holding
                    // that object sees the updated values.
                    storedCard.copyFrom(card);
                    mergedCards.put(storedCard.id, storedCard);
                    continue;
                }
                mergedCards.put(card.id, card);
            }
        }
        // Assigning a new map replaces the store's content wholesale, which is what drops cards
        // the server no longer lists.
        cardStore.cards = mergedCards;
        byte[] secret = (byte[]) cardStore.secret;
        LinkedList<TokenCardDto> cardList = new LinkedList<>(mergedCards.values());
        ((TokenSharedPreferencesManager) cardStore.storage).putCards(secret, cardList);

        components.session.showDefaultCard = showDefaultCard;
        try {
            components.session.storage.storage.putBoolean(" KEY_SHOW_DEFAULT_CARD", showDefaultCard);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SHOW DEFAULT CARD to shared preferences!");
        }

        try {
            components.session.storage.storage.putBoolean(" KEY_SHOW_CARD_SETTINGS", showCardSettingsIcon);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SHOW CARD SETTINGS to shared preferences!");
        }
        components.session.showCardSettingsIcon = showCardSettingsIcon;

        try {
            // Unlike the other values, this flag is only persisted and sets no session field.
            components.session.storage.storage.putBoolean("ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER", enableExtendedCustomTextProvider);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager",
                    "Failed to put ENABLE EXTENDED CUSTOM TEXT PROVIDER to shared preferences!");
        }

        try {
            components.session.storage.storage.putString(" KEY_UI_SDK_CONFIG",
                    uiSdkConfig != null ? uiSdkConfig.toJson() : null);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put UI SDK CONFIG to shared preferences!");
        }
        components.session.uiSdkConfig = uiSdkConfig;

        // update has onboarded cards
        // check if on-boarded cards exist (only active, preview and suspended cards are accepted).
        boolean hasOnboardedCards = false;
        // Cards are read back through the store after the merge, so both the onboarded check and
        // the returned list reflect the merged set, not the raw response.
        List<BCCard> effectiveCardList = components.session.cardStore.getCards();
        for (BCCard effectiveCard : effectiveCardList) {
            if (effectiveCard.getState() == BCCardState.ACTIVE
                    || effectiveCard.getState() == BCCardState.PREVIEW
                    || effectiveCard.getState() == BCCardState.SUSPENDED) {
                hasOnboardedCards = true;
                break;
            }
        }
        try {
            // This flag goes to components.secureStorage, not to the session preference storage
            // used above.
            components.secureStorage.storage.putBoolean("KEY_HAS_ONBOARDED_CARDS", hasOnboardedCards);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put HAS_ONBOARDED_CARDS to shared preferences!");
        }

        // return wallet cards list
        return effectiveCardList;
    }

    @Override
    public final void handleResult(List<BCCard> result) {
        // Because of this reset, pin_entry_mode is sent only on fetches made after an unlock type
        // was set and before a fetch succeeded.
        components.session.unlockType = BCUnlockType.BCUnlockTypeUnknown;
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final void handleError(Exception exception) {
        BCLog.e("BCTokenManager", exception.getMessage());
        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }
}

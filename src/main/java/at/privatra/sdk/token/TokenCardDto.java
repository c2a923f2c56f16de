/*
 * Holds one card as received from the server and converts it to and from JSON and into the BCCard
 * model. fromJson sets only the fields that are present and non-null in the input, so absent keys
 * keep whatever the object already held. The exception is show_privatra_logo, which falls back to
 * true. toJson always writes the six base fields and adds the others only when they are non-null.
 * toBCCard builds the public model, and copyFrom takes field values from another instance.
 */
package at.privatra.sdk.token;


import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenCardDto extends JsonSerializable {
    public String id;
    public String reference;
    public String state;
    public String webviewUrl;
    public String displayName;
    /**
     * Stays 0 when the JSON has no timestamp and fromJson has not set it before.
     */
    public long timestamp;

    public String portalUrl;
    public String cardSwitchParameter;
    public String contractId;
    public BankInfo bank;
    public PrisanoPreference features;
    public BCTokenDtoLimit limit;
    public BCTokenDtoOverlay overlay;
    public String barcodeColor;
    /**
     * Boxed so that toJson can leave out an unset value. After fromJson it is never null.
     */
    public Boolean showPrivatraLogo;
    /**
     * Untyped lists: fromJson fills offlineBarcodes with BaseJsonModel items and usedTokens with
     * TokenTaskAdapter items.
     */
    public LinkedList usedTokens;
    public LinkedList offlineBarcodes;

    @Override
    public final void fromJson(JSONObject jsonCard) throws WrappedTokenException, JSONException {
        // isNull is true both for a missing key and for a JSON null, so either case leaves the
        // field unchanged.
        if (!jsonCard.isNull("id")) {
            id = jsonCard.getString("id");
        }

        if (!jsonCard.isNull("reference")) {
            reference = jsonCard.getString("reference");
        }

        if (!jsonCard.isNull("state")) {
            state = jsonCard.getString("state");
        }

        if (!jsonCard.isNull("webview_url")) {
            webviewUrl = jsonCard.getString("webview_url");
        }

        if (!jsonCard.isNull("display_name")) {
            displayName = jsonCard.getString("display_name");
        }

        if (!jsonCard.isNull("timestamp")) {
            timestamp = jsonCard.getLong("timestamp");
        }

        if (!jsonCard.isNull("bank")) {
            // getJSONObject throws JSONException when bank is present but is not an object.
            JSONObject jsonBank = jsonCard.getJSONObject("bank");
            BankInfo bank = new BankInfo();
            bank.fromJson(jsonBank);
            this.bank = bank;
        }

        if (!jsonCard.isNull("features")) {
            JSONObject jsonFeatures = jsonCard.getJSONObject("features");
            PrisanoPreference features = new PrisanoPreference();
            features.fromJson(jsonFeatures);
            this.features = features;
        }

        if (!jsonCard.isNull("offline_barcodes")) {
            offlineBarcodes = new LinkedList();
            // The array is turned back into text and parsed by BCTokenJsonUtil into model objects.
            // A new list replaces any earlier one.
            offlineBarcodes.addAll(BCTokenJsonUtil.fromJsonArray(BaseJsonModel.class, jsonCard.getJSONArray("offline_barcodes").toString()));
        }

        if (!jsonCard.isNull("used_tokens")) {
            usedTokens = new LinkedList();
            usedTokens.addAll(BCTokenJsonUtil.fromJsonArray(TokenTaskAdapter.class, jsonCard.getJSONArray("used_tokens").toString()));
        }

        if (!jsonCard.isNull("portal_url")) {
            portalUrl = jsonCard.getString("portal_url");
        }

        if (!jsonCard.isNull("card_switch_parameter")) {
            cardSwitchParameter = jsonCard.getString("card_switch_parameter");
        }

        if (!jsonCard.isNull("contract_id")) {
            contractId = jsonCard.getString("contract_id");
        }

        if (!jsonCard.isNull("limit")) {
            // limit and overlay are passed on as text: optString returns the nested object's JSON
            // string, which the DTO's fromJson parses.
            limit = BCTokenDtoLimit.Companion.fromJson(jsonCard.optString("limit", null));
        }

        if (!jsonCard.isNull("overlay")) {
            overlay = BCTokenDtoOverlay.Companion.fromJson(jsonCard.optString("overlay", null));
        }

        if (!jsonCard.isNull("barcode_color")) {
            barcodeColor = jsonCard.getString("barcode_color");
        }

        if (!jsonCard.isNull("show_privatra_logo")) {
            // getBoolean accepts a JSON boolean or the strings true and false in any case. Any
            // other value throws JSONException.
            showPrivatraLogo = jsonCard.getBoolean("show_privatra_logo");
        } else {
            showPrivatraLogo = true; // shown by default
        }
    }

    @Override
    public final String toJson() {
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> entries = new LinkedHashMap<>();

        entries.put("id", new BCTokenJsonUtil.BCJsonEntry(id));
        entries.put("reference", new BCTokenJsonUtil.BCJsonEntry(reference));
        entries.put("state", new BCTokenJsonUtil.BCJsonEntry(state));
        entries.put("webview_url", new BCTokenJsonUtil.BCJsonEntry(webviewUrl));
        entries.put("display_name", new BCTokenJsonUtil.BCJsonEntry(displayName));
        // The timestamp is written as decimal text, so 42 becomes "42". The six entries above are
        // always written, even when their values are null.
        entries.put("timestamp", new BCTokenJsonUtil.BCJsonEntry(MessageBuilder.newBuilder("").append(timestamp).toString()));

        // Optional entries are added only when non-null, so fromJson on this output leaves those
        // fields unset.
        if (bank != null) entries.put("bank", new BCTokenJsonUtil.BCJsonEntry(bank.toJson(), true));
        if (features != null)
            entries.put("features", new BCTokenJsonUtil.BCJsonEntry(features.toJson(), true));
        if (offlineBarcodes != null)
            entries.put("offline_barcodes", new BCTokenJsonUtil.BCJsonEntry(BCTokenJsonUtil.toJsonArray(offlineBarcodes), true));
        if (usedTokens != null)
            entries.put("used_tokens", new BCTokenJsonUtil.BCJsonEntry(BCTokenJsonUtil.toJsonArray(usedTokens), true));
        if (portalUrl != null)
            entries.put("portal_url", new BCTokenJsonUtil.BCJsonEntry(portalUrl));
        if (cardSwitchParameter != null)
            entries.put("card_switch_parameter", new BCTokenJsonUtil.BCJsonEntry(cardSwitchParameter));
        if (contractId != null)
            entries.put("contract_id", new BCTokenJsonUtil.BCJsonEntry(contractId));
        if (limit != null)
            entries.put("limit", new BCTokenJsonUtil.BCJsonEntry(limit.toJson(), true));
        if (overlay != null)
            entries.put("overlay", new BCTokenJsonUtil.BCJsonEntry(overlay.toJson(), true));
        if (barcodeColor != null)
            entries.put("barcode_color", new BCTokenJsonUtil.BCJsonEntry(barcodeColor));
        if (showPrivatraLogo != null)
            entries.put("show_privatra_logo", new BCTokenJsonUtil.BCJsonEntry(MessageBuilder.newBuilder("").append(showPrivatraLogo).toString()));

        return BCTokenJsonUtil.toJsonObject(entries);
    }

    @Override
    public final String toString() {
        // toString returns the JSON text, so logging a card shows every field that toJson writes.
        return toJson();
    }

    /**
     * Passes values to BCCard in the order of its constructor parameters. limit and overlay are
     * converted through BCTokenRestMappingKt, and usedTokens and offlineBarcodes are not passed
     * on.
     */
    public final BCCard toBCCard() {
        // BCCardState.valueOf throws IllegalArgumentException for an unknown state name and
        // NullPointerException for a null one. A missing bank gives null bank fields. Missing
        // features give prisano false.
        return new BCCard(id,
                reference,
                BCCardState.valueOf(state),
                bank != null ? bank.country : null,
                bank != null ? bank.name : null,
                bank != null ? bank.logoUrl : null,
                bank != null ? bank.backgroundColor : null,
                features != null && features.prisanoEnabled,
                displayName,
                bank != null ? bank.logoHeaderUrl : null,
                webviewUrl,
                timestamp,
                portalUrl,
                cardSwitchParameter,
                contractId,
                limit != null ? BCTokenRestMappingKt.toBCLimit(limit) : null,
                overlay != null ? BCTokenRestMappingKt.toBCOverlay(overlay) : null,
                barcodeColor,
                showPrivatraLogo);
    }

    /**
     * Fields are assigned by reference, so bank, features, limit and overlay are shared with
     * source afterwards. portalUrl, usedTokens and offlineBarcodes keep their current values.
     */
    public final void copyFrom(TokenCardDto source) {
        id = source.id;
        reference = source.reference;
        state = source.state;
        webviewUrl = source.webviewUrl;
        displayName = source.displayName;
        bank = source.bank;
        features = source.features;
        timestamp = source.timestamp;
        cardSwitchParameter = source.cardSwitchParameter;
        contractId = source.contractId;
        limit = source.limit;
        overlay = source.overlay;
        barcodeColor = source.barcodeColor;
        showPrivatraLogo = source.showPrivatraLogo;
    }

}

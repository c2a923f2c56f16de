/*
 * Holds one request's values as given, with no checks or conversion. The tip options array is kept
 * by reference, so later changes to the caller's array show through tipOptions.
 */
package at.privatra.sdk.token;

/**
 * A pushed payment order or merchant-token request, kept until the app approves or cancels it.
 */
public final class MerchantTokenRequest {

    public final String token;
    /**
     * Kept exactly as passed; no unit is applied here.
     */
    public final int amount;
    public final String currency;
    public final String description;
    public final String merchantName;
    public final boolean tipInfo;
    public final int[] tipOptions;

    public MerchantTokenRequest(String token, int amount, String currency, String currencySymbol, String merchantName,
            boolean acceptTips, int[] tipHints) {
        this.token = token;
        this.amount = amount;
        this.currency = currency;
        this.description = currencySymbol;
        this.merchantName = merchantName;
        this.tipInfo = acceptTips;
        this.tipOptions = tipHints;
    }
}

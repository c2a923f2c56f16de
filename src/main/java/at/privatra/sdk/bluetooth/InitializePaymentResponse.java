/*
 * Reply of initialize_payment; only the common fields come from the constructor, and
 * VendingMachineRestClient.initializePayment sets session, merchant, token, amount and currency.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitializePaymentResponse extends BaseRestResponse {
    public String sessionUuid;
    public String merchant;
    public String token;
    public int amount;
    public String currency;

    public InitializePaymentResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);
    }
}

/*
 * Reply of get_vending_machine; the constructor reads only the common fields, and
 * VendingMachineRestClient fills in the machine and both payloads afterwards.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BaseRestResponse} of the get_vending_machine request.
 */
public final class GetVendingMachineResponse extends BaseRestResponse {
    public BCVendingMachineImpl vendingMachine;
    public String payload;
    public String abortPayload;

    public GetVendingMachineResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);
    }
}

/*
 * Looks up a retailer by code with a signed GET to appswitch/host/<code>. It builds a BCRetailer
 * from the display fields in the JSON response and passes it to an optional callback. Failures are
 * logged and reported through TokenErrorHandler.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RetailerFetchTask extends BCBackgroundTask<Void, Void, BCRetailer> {

    public final TokenManagerCore manager;
    public final BCTokenManager.BCTokenResultCallback callback;
    /**
     * The code is lowercased before use in the path, and a null value throws NullPointerException
     * in handleBackground.
     */
    public final String retailerCode;

    public RetailerFetchTask(TokenManagerCore manager, String retailerCode, BCTokenManager.BCTokenResultCallback callback) {
        this.manager = manager;
        this.retailerCode = retailerCode;
        this.callback = callback;
    }

    @Override
    public BCRetailer handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient requestHelper = manager.httpClient;
        String jwtToken = manager.session.getJwtToken();
        boolean signatureEnabled = requestHelper.isHeaderSignatureEnabled();
        requestHelper.applyRootUrl(requestHelper.resolveHost(signatureEnabled));
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        // The lowercased code is used in both the request path and the signed path; for example,
        // "ABC" calls appswitch/host/abc. The GET passes a null body to both.
        BCRestRequest restRequest = new BCRestRequest("appswitch/host/" + retailerCode.toLowerCase(), method,
                requestHelper.buildHeaders(signatureEnabled, jwtToken, method.name(), "appswitch/host/" + retailerCode.toLowerCase(), null),
                null, requestHelper.certificateSpec);
        BCRestResponse response = requestHelper.restTemplate.requestSecureSync(restRequest);
        TokenHttpClient.checkResponse(response);

        // The X-JWT header or the body's jwt field is read but not validated.
        List<String> xJwtHeaders = response.getResponseHeaderEntry("X-JWT");
        // The body is parsed for jwt only when the X-JWT header is absent. A body that is not JSON
        // then throws JSONException out of this method.
        if (xJwtHeaders != null) {
            xJwtHeaders.get(0);
        } else {
            String jwtJson = response.getResponseBody();
            if (jwtJson != null) {
                JSONObject jsonObj = new JSONObject(response.getResponseBody());
                if (!jsonObj.isNull("jwt")) {
                    jsonObj.getString("jwt");
                }
            }
        }

        String displayName = null;
        String backGroundColor = null;
        String logoUrl = null;
        // The body is parsed a second time for the display fields. A null body yields a BCRetailer
        // whose three fields are all null.
        String responseBody = response.getResponseBody();
        if (responseBody != null) {
            JSONObject jsonObj = new JSONObject(response.getResponseBody());
            // Each field stays null when its key is missing or JSON null. For example,
            // {"display_name":"Shop","logo_url":null} gives BCRetailer(null, null, "Shop").
            if (!jsonObj.isNull("background_color")) {
                backGroundColor = jsonObj.getString("background_color");
            }
            if (!jsonObj.isNull("logo_url")) {
                logoUrl = jsonObj.getString("logo_url");
            }
            if (!jsonObj.isNull("display_name")) {
                displayName = jsonObj.getString("display_name");
            }
        }
        // The constructor arguments are ordered background color, logo URL, display name.
        BCRetailer retailer = new BCRetailer(backGroundColor, logoUrl, displayName);
        return retailer;
    }

    @Override
    public void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());
        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }

    @Override
    public void handleResult(BCRetailer result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

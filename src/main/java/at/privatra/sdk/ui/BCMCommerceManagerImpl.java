package at.privatra.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import at.privatra.sdk.token.BCLog;
import at.privatra.sdk.token.BCTokenException;

/**
 * The one m-commerce session of the process. A calling app opens it with a link; the wallet ends it
 * by opening the link's x-success, x-error or x-cancel URL, which returns the user to that app.
 */
public class BCMCommerceManagerImpl implements BCMCommerceManager {

    private static BCMCommerceManagerImpl instance;

    private BCMCommerceIntentData data;
    private RequestType requestType;

    public static BCMCommerceManagerImpl getInstance() {
        if (instance == null) {
            instance = new BCMCommerceManagerImpl();
        }
        return instance;
    }

    @Override
    public void initWithIntentData(BCMCommerceIntentData data) {
        this.data = data;
        // a payment request carries the code to pay; a barcode request asks for the user's barcode
        this.requestType = data.getCode() != null ? RequestType.PAYMENT_REQUEST : RequestType.BARCODE_REQUEST;
    }

    @Override
    public void initWithIntentData(Uri data) {
        this.data = new BCMCommerceIntentData(data);
        this.requestType = MCOMMERCE_HOST_PAYMENT_REQUEST.equals(data.getHost())
                ? RequestType.PAYMENT_REQUEST
                : RequestType.BARCODE_REQUEST;
    }

    @Override
    public void finishWithSuccess(Activity activity, String info, String code) {
        Uri.Builder url = returnUrl(data != null ? data.getXSuccess() : null);
        if (url != null) {
            url.appendQueryParameter("code", code);
            if (!TextUtils.isEmpty(info)) {
                url.appendQueryParameter("info", info);
            }
        }
        returnToCaller(activity, url);
    }

    @Override
    public void finishWithError(Activity activity, BCTokenException message) {
        Uri.Builder url = returnUrl(data != null ? data.getXError() : null);
        if (url != null && message != null && message.getMessage() != null) {
            url.appendQueryParameter("error", message.getMessage());
        }
        returnToCaller(activity, url);
    }

    @Override
    public void finishWithCancel(Activity activity) {
        returnToCaller(activity, returnUrl(data != null ? data.getXCancel() : null));
    }

    @Override
    public boolean isMCommerceSession() {
        return data != null;
    }

    @Override
    public RequestType getRequestType() {
        return requestType;
    }

    @Override
    public void finishMCommerceSession() {
        data = null;
        requestType = null;
    }

    @Override
    public BCMCommerceIntentData getData() {
        return data;
    }

    private static Uri.Builder returnUrl(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).buildUpon();
    }

    /**
     * Ends the session and, when the link named a return URL, opens it.
     */
    private void returnToCaller(Activity activity, Uri.Builder url) {
        finishMCommerceSession();
        if (url == null || activity == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url.build()));
        } catch (Exception e) {
            BCLog.e("BCMCommerceManager", "Cannot return to the calling app", e);
        }
    }
}

package at.privatra.sdk.ui;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A payment the bottom-sheet mini-app starts: a link whose "code" is the QR code to pay and whose
 * x-success and x-error URLs the mini-app shows afterwards (the same link form as an m-commerce
 * request, see {@link BCMCommerceIntentData}).
 */
public class PaymentIntent {

    private final String qrCode;
    private final String successUrl;
    private final String failureUrl;

    public PaymentIntent(String url) {
        Uri uri = Uri.parse(url);
        qrCode = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(qrCode)) {
            throw new IllegalArgumentException("No code to pay in " + url);
        }
        successUrl = uri.getQueryParameter("x-success");
        failureUrl = uri.getQueryParameter("x-error");
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public String getFailureUrl() {
        return failureUrl;
    }
}

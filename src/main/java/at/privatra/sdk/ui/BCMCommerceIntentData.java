/*
 * Holds the query parameters of an m-commerce request URI as strings, read once in the
 * constructor. The getters return them unchanged, except getPrice, which parses the price as an
 * int. toString joins all nine values with " :: ".
 */
package at.privatra.sdk.ui;

import android.net.Uri;

import java.io.Serializable;

public class BCMCommerceIntentData implements Serializable {

    private String code;
    private String mcomToken;
    private String merchant;
    private String displayName;
    private String price;
    private String currency;
    private String xSuccess;
    private String xError;
    private String xCancel;

    public BCMCommerceIntentData(Uri data) {
        // getQueryParameter returns the decoded value, or null when the parameter is absent, so
        // any field may be null.
        this.code = data.getQueryParameter("code");
        this.mcomToken = data.getQueryParameter("mcomToken");
        this.merchant = data.getQueryParameter("merchant");
        this.displayName = data.getQueryParameter("displayName");
        this.price = data.getQueryParameter("price");
        this.currency = data.getQueryParameter("currency");
        this.xSuccess = data.getQueryParameter("x-success");
        this.xError = data.getQueryParameter("x-error");
        this.xCancel = data.getQueryParameter("x-cancel");
    }

    public String getCode() {
        return code;
    }

    public String getMcomToken() {
        return mcomToken;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPrice() {
        // A missing, empty or non-numeric price, or one outside the int range, gives 0. For
        // example, "250" gives 250 and "2.50" gives 0.
        try {
            return Integer.parseInt(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCurrency() {
        return currency;
    }

    public String getXSuccess() {
        return xSuccess;
    }

    public String getXError() {
        return xError;
    }

    public String getXCancel() {
        return xCancel;
    }

    @Override
    public String toString() {

        // Null fields appear as the text "null". The raw price string is shown, not the parsed
        // int.
        final StringBuilder mcommerceInfo = new StringBuilder();
        mcommerceInfo.append(code);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(mcomToken);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(merchant);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(displayName);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(price);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(currency);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(xSuccess);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(xError);
        mcommerceInfo.append(" :: ");
        mcommerceInfo.append(xCancel);

        return mcommerceInfo.toString();
    }
}

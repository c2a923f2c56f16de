package at.privatra.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import at.privatra.sdk.token.BCTokenException;

/**
 * The one m-commerce session of the process: the link's data while a session runs, and the return
 * to the calling app through the link's x-success, x-error and x-cancel URLs.
 */
public class BCMCommerceManagerImpl implements BCMCommerceManager {

    private static BCMCommerceManagerImpl mInstance;

    private BCMCommerceIntentData mData;
    private RequestType mRequestType;

    public static BCMCommerceManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new BCMCommerceManagerImpl();
        }
        return mInstance;
    }

    private BCMCommerceManagerImpl() {
    }

    @Override
    public void initWithIntentData(BCMCommerceIntentData data) {
        mData = data;
        mRequestType = RequestType.BARCODE_REQUEST;
    }

    @Override
    public void initWithIntentData(Uri data) {
        mData = new BCMCommerceIntentData(data);
        mRequestType = MCOMMERCE_HOST_PAYMENT_REQUEST.equals(data.getHost())
                ? RequestType.PAYMENT_REQUEST : RequestType.BARCODE_REQUEST;
    }

    @Override
    public void finishWithSuccess(Activity activity, String info, String code) {
        if (mData == null) return;
        Uri.Builder uri = Uri.parse(mData.getXSuccess()).buildUpon().appendQueryParameter("code", code);
        if (!TextUtils.isEmpty(info)) {
            uri.appendQueryParameter("info", info);
        }
        returnToCaller(activity, uri.build());
    }

    @Override
    public void finishWithError(Activity activity, BCTokenException message) {
        if (mData == null) return;
        returnToCaller(activity, Uri.parse(mData.getXError()).buildUpon()
                .appendQueryParameter("error", message.getMessage()).build());
    }

    @Override
    public void finishWithCancel(Activity activity) {
        if (mData == null) return;
        returnToCaller(activity, Uri.parse(mData.getXCancel()));
    }

    private void returnToCaller(Activity activity, Uri uri) {
        finishMCommerceSession();
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
        activity.finish();
    }

    @Override
    public boolean isMCommerceSession() {
        return mData != null;
    }

    @Override
    public RequestType getRequestType() {
        return mRequestType;
    }

    @Override
    public void finishMCommerceSession() {
        mData = null;
        mRequestType = null;
    }

    @Override
    public BCMCommerceIntentData getData() {
        return mData;
    }
}

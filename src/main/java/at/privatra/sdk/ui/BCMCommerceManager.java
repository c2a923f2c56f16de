/*
 * Contract for an m-commerce session. A session is started from intent data or a URI, queried for
 * its state and request type, and finished with success, error or cancel against an activity. The
 * constants name the expected URI host and paths, the intent action and its extras.
 */
package at.privatra.sdk.ui;

import android.app.Activity;
import android.net.Uri;

import at.privatra.sdk.token.BCTokenException;

public interface BCMCommerceManager {

    enum RequestType {
        BARCODE_REQUEST,
        PAYMENT_REQUEST
    }

    String MCOMMERCE_DATA_EXTRA = "MCommerceDataExtra";
    String MCOMMERCE_HOST = "privatra";
    String MCOMMERCE_HOST_2 = "request-barcode";
    String MCOMMERCE_PATH = "/request-barcode";
    String MCOMMERCE_HOST_PAYMENT_REQUEST = "payment-request";
    String ACTION_PAY = "com.spt.privatra.PAY";
    String EXTRA_RETAILER_ID = "com.spt.privatra.RETAILER_ID";
    String EXTRA_CUSTOMER_LOYALTY_ID = "com.spt.privatra.CUSTOMER_LOYALTY_ID";

    void initWithIntentData(BCMCommerceIntentData data);

    void initWithIntentData(Uri data);

    void finishWithSuccess(Activity activity, String info, String code);

    void finishWithError(Activity activity, BCTokenException message);

    void finishWithCancel(Activity activity);

    boolean isMCommerceSession();

    RequestType getRequestType();

    void finishMCommerceSession();

    BCMCommerceIntentData getData();

    class Builder {
        public static BCMCommerceManager create() {
            // create returns whatever BCMCommerceManagerImpl.getInstance() gives, so callers never
            // construct the implementation themselves.
            return BCMCommerceManagerImpl.getInstance();
        }
    }
}

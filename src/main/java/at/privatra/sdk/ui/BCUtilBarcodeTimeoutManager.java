/*
 * Stores a millisecond time for each barcode string in one static map shared by all callers, and
 * treats a barcode as expired four minutes after its stored time.
 */
package at.privatra.sdk.ui;

import java.util.HashMap;

public class BCUtilBarcodeTimeoutManager {
    private static HashMap<String, Long> timeouts = new HashMap<>();

    protected static void clearBarcodeTimeoutMap() {
        timeouts = new HashMap<>();
    }

    protected static void setBarcodeTimeout(String barcodeString, long timeout) {
        timeouts.put(barcodeString, timeout);
    }

    protected static boolean isBarcodeExpired(String barcodeString) {
        // A barcode with no entry is never expired.
        return timeouts.containsKey(barcodeString) && System.currentTimeMillis() - timeouts.get(barcodeString) >= 4L * 60L * 1000L;//4min
    }
}

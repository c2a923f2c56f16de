package at.privatra.sdk.ui;

import java.util.TimerTask;

/**
 * Watches the barcode of one card: every update starts its lifetime anew (recorded in
 * {@link BCUtilBarcodeTimeoutManager} under the card id) and, when the lifetime ends without a
 * further update, tells the listener that the card's barcode expired.
 */
public class BCCardTracker {

    static final long BARCODE_LIFETIME_MS = 4L * 60L * 1000L;

    public interface BCCardTrackerListener {
        void onBarcodeExpired(String cardId);
    }

    private final String cardId;
    private final BCCardTrackerListener listener;
    private BCUtilAdvancedTimer timer;

    public BCCardTracker(String cardId, BCCardTrackerListener listener) {
        this.cardId = cardId;
        this.listener = listener;
    }

    public void update() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new BCUtilAdvancedTimer();
        long start = timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBarcodeExpired(cardId);
                }
            }
        }, BARCODE_LIFETIME_MS);
        BCUtilBarcodeTimeoutManager.setBarcodeTimeout(cardId, start);
    }
}

/*
 * Wraps one BCCard together with the barcode state shown on its page. That state is an offline
 * code returned at once by the token handler, a bitmap drawn from it, and the online barcode
 * delivered later by callback. barcodeReceived is set by the callback, by an error, or by a
 * two-second timeout while online; hasReceivedBarcode then lets the pager refresh through
 * BCBarcodeChangeListener. Each barcode state change also updates the BCCardTracker created for
 * the card's id.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import at.privatra.sdk.core.network.BCNetworkUtil;
import at.privatra.sdk.token.BCBarcode;
import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCCardState;
import at.privatra.sdk.token.BCLog;
import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.TimerTask;

public class BCCardImpl {

    /**
     * Milliseconds the online request is given before the card counts as done anyway.
     */
    protected static final int BARCODE_LOADING_TIMEOUT = 2000;
    private BCCard card;
    private Context context;
    private Bitmap barCodeBitmap;
    private String offlineBarcode;
    private boolean barcodeReceived = false;
    private BCBarcode barcode;
    private boolean timedOut = false;
    private BCCardTracker tracker;
    private boolean barcodeExpirationShown;

    public BCCardImpl(Context context, BCCard card, BCCardTracker.BCCardTrackerListener trackerListener) {
        this.card = card;
        this.context = context;
        this.tracker = new BCCardTracker(card.getId(), trackerListener);
    }

    public void requestBarcode(final BCBarcodeChangeListener barcodeChangeListener) {
        // The return value is the locally available code, possibly null; the callback may deliver
        // the online barcode later.
        offlineBarcode = BCUtilTokenHandler.getInstance().requestBarcodeForCard(card.getReference(), new BCTokenManager.BCTokenResultCallback<BCBarcode>() {
            @Override
            public void onResult(BCBarcode barcode) {
                if (barcode != null) {
                    card.setMenuPortalUrl(barcode.getPortalUrl());
                    // A later callback does not replace a barcode that was already received while
                    // an offline code exists.
                    if (barcodeReceived && offlineBarcode != null) {
                        return;
                    }
                    // Falls back to the online long code only when there is neither an offline
                    // code nor a bitmap.
                    if (TextUtils.isEmpty(offlineBarcode) && barCodeBitmap == null) {
                        offlineBarcode = barcode.getOnlineLongCode();
                        renderBarcodeBitmap(offlineBarcode);
                    }
                    barcodeReceived = true;
                    BCCardImpl.this.barcode = barcode;
                    if (barcodeChangeListener != null) {
                        barcodeChangeListener.onBarcodeChanged();
                    }
                    refreshTracker();
                }
            }

            @Override
            public void onError(BCTokenException exception) {
                // An error still counts as received, so the pager does not keep waiting for this
                // card.
                barcodeReceived = true;
                refreshTracker();
            }
        });
        if (offlineBarcode != null) {
            renderBarcodeBitmap(offlineBarcode);
            refreshTracker();
        }
        // The timeout is armed only when a network is connected; otherwise barcodeReceived stays
        // false until a callback arrives.
        if (BCNetworkUtil.isNetworkConnected(context)) {
            new BCUtilAdvancedTimer().schedule(new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       if (!barcodeReceived) {
                                                           barcodeReceived = true;
                                                           if (barcodeChangeListener != null) {
                                                               barcodeChangeListener.onBarcodeChanged();
                                                           }
                                                       }
                                                   }
                                               }, BARCODE_LOADING_TIMEOUT
            );
        }
    }

    private void refreshTracker() {
        tracker.update();
    }

    protected boolean isBarcodeExpirationAlreadyShown() {
        return barcodeExpirationShown;
    }

    protected void setBarcodeExpirationAlreadyShown() {
        this.barcodeExpirationShown = true;
    }

    /**
     * The bitmap spans the full screen width, with its height scaled by the generator's ratio; an
     * encoding failure leaves it null.
     */
    private void renderBarcodeBitmap(String barcodeAsText) {
        final DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();

        int w = metrics.widthPixels;
        int h = (int) (w * BCBarcodeBitmapGenerator.heightRatio);
        try {
            barCodeBitmap = BCBarcodeBitmapGenerator.encodeAsBitmap(barcodeAsText, BarcodeFormat.CODE_128, w, h,
                    context.getResources().getColor(R.color.blue_code_blue));
        } catch (WriterException e) {
            BCLog.e("BCCardImpl", "Bitmap error ", e);
            barCodeBitmap = null;
        }
    }

    public BCCard getBCCard() {
        return card;
    }

    public BCBarcode getBCBarcode() {
        return barcode;
    }

    public String getDisplayName() {
        return card.getDisplayName();
    }

    public Long getTimeStamp() {
        return card.getTimestamp();
    }

    public String getLogoHeaderUrl() {
        return card.getLogoHeaderUrl();
    }

    public BCCardState getState() {
        return card.getState();
    }

    public String getId() {
        return card.getId();
    }

    public String getOfflineBCBarcode() {
        return offlineBarcode;
    }

    /**
     * Replaces only the card data; barcode, bitmap and tracker stay as they are.
     */
    public void updateCard(BCCardImpl card) {
        this.card = card.getBCCard();
    }

    public Bitmap getBarCodeBitmap() {
        return barCodeBitmap;
    }

    /**
     * Cards that are neither ACTIVE nor PREVIEW never request a barcode, so they report true and
     * never hold back the pager refresh.
     */
    public boolean hasReceivedBarcode() {
        if (card != null && (card.getState() == BCCardState.ACTIVE || card.getState() == BCCardState.PREVIEW)) {
            return barcodeReceived;
        }
        return true;
    }

    interface BCBarcodeChangeListener {
        void onBarcodeChanged();
    }

}

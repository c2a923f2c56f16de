/*
 * A frame layout that inflates its own views once, then shows and hides the barcode, its number,
 * the merchant image and the payment info line, and swaps a payment screen fragment in and out of
 * one container. init must run first: it stores the fragment manager and binds the child views
 * that every other method touches. Plain views are toggled directly and their callback is posted
 * at once. Payment screens go through showScreen and hideScreen under one fixed tag; showPayment
 * and the success or error screen hand their callback to the fragment instead of posting it.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * The box of a card page: the barcode with its number, the merchant image, a payment info line, and
 * the payment screens placed over them as child fragments of the card page (swipe to pay, payment
 * done or failed, payment canceled). Every show and hide reports to its callback once it is done.
 */
public class PrivaTraBoxBase extends FrameLayout {

    /**
     * Every payment screen is added under this tag, and hideScreen looks the current screen up by
     * it, so hideScreen would not find a screen added under another tag.
     */
    private static final String TAG_PAYMENT_SCREEN = "privatra_sdk_ui_privatrabox_screen";

    private FragmentManager fragmentManager;
    private ImageView barcodeImage;
    private TextView barcodeNumber;
    private ImageView merchantImage;
    private TextView paymentInfo;
    private View paymentContainer;

    public PrivaTraBoxBase(Context context) {
        super(context);
    }

    public PrivaTraBoxBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivaTraBoxBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The barcodeImage null check makes inflation happen once. A second init only swaps the
     * fragment manager and reports completion, without adding the layout again.
     */
    protected void init(Context context, FragmentManager fragmentManager, PrivaTraBox.BCUICallback startupCompleted) {
        this.fragmentManager = fragmentManager;
        if (barcodeImage == null) {
            inflate(context, R.layout.privatra_sdk_ui_view_privatrabox, this);
            barcodeImage = findViewById(R.id.privatrabox_barcode_image);
            barcodeNumber = findViewById(R.id.privatrabox_barcode_number);
            merchantImage = findViewById(R.id.privatrabox_merchant_image);
            paymentInfo = findViewById(R.id.privatrabox_payment_info);
            paymentContainer = findViewById(R.id.privatrabox_payment_container);
        }
        completed(startupCompleted);
    }

    /**
     * The bars are drawn at full display width, with the height scaled by
     * BCBarcodeBitmapGenerator.heightRatio, in the blue_code_blue colour. If encoding throws
     * WriterException the bitmap stays null, so the image view is cleared but still made visible,
     * with the data as its content description.
     */
    public void showBarcode(String barcodeData, PrivaTraBox.BCUICallback animationCompleted) {
        Bitmap bitmap = null;
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            bitmap = BCBarcodeBitmapGenerator.encodeAsBitmap(barcodeData, BarcodeFormat.CODE_128, width,
                    (int) (width * BCBarcodeBitmapGenerator.heightRatio), getResources().getColor(R.color.blue_code_blue));
        } catch (WriterException e) {
            // drawn without bars
        }
        showBitmapBarcode(barcodeData, bitmap);
        completed(animationCompleted);
    }

    /**
     * Subclasses can override this to present the bitmap differently; showBarcode always passes
     * through it.
     */
    protected void showBitmapBarcode(String barcodeData, Bitmap barcodeImage) {
        this.barcodeImage.setImageBitmap(barcodeImage);
        this.barcodeImage.setContentDescription(barcodeData);
        this.barcodeImage.setVisibility(View.VISIBLE);
    }

    public void hideBarcode(PrivaTraBox.BCUICallback animationCompleted) {
        barcodeImage.setVisibility(View.GONE);
        completed(animationCompleted);
    }

    public void showBarcodeNumber(String number, PrivaTraBox.BCUICallback completed) {
        barcodeNumber.setText(number);
        barcodeNumber.setVisibility(View.VISIBLE);
        completed(completed);
    }

    public void hideBarcodeNumber(PrivaTraBox.BCUICallback completed) {
        barcodeNumber.setVisibility(View.GONE);
        completed(completed);
    }

    public void showMerchantImage(Bitmap merchantPic, PrivaTraBox.BCUICallback completed) {
        merchantImage.setImageBitmap(merchantPic);
        merchantImage.setVisibility(View.VISIBLE);
        completed(completed);
    }

    public void hideMerchantImage(PrivaTraBox.BCUICallback completed) {
        merchantImage.setVisibility(View.GONE);
        completed(completed);
    }

    public void showPaymentInfo(String defaultCardInfo, boolean isDebitCard, PrivaTraBox.BCUICallback completed) {
        paymentInfo.setText(defaultCardInfo);
        paymentInfo.setVisibility(View.VISIBLE);
        completed(completed);
    }

    public void hidePaymentInfo(PrivaTraBox.BCUICallback completed) {
        paymentInfo.setVisibility(View.GONE);
        completed(completed);
    }

    /**
     * The swipe-to-pay screen for the amount (in cents), with the tip rates when the merchant offers
     * them.
     */
    public void showPayment(int amount, int[] tippingRates, String currency, String merchant,
            PrivaTraBox.BCUIPaymentCallback completed) {
        // Unlike the plain views, completed is handed to the screen instead of being posted here,
        // so this method reports nothing itself. The amount, tip rates, currency and merchant
        // reach the screen as one parcelable under EXTRA_PAYMENT_VALUE_DATA.
        BCFragmentPayment screen = new BCFragmentPayment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("EXTRA_PAYMENT_VALUE_DATA", new BCPaymentValue(amount, tippingRates, currency, merchant));
        screen.setArguments(arguments);
        screen.setUICallback(completed);
        showScreen(screen);
    }

    public void hidePayment(PrivaTraBox.BCUICallback completed) {
        hideScreen(completed);
    }

    /**
     * The currency argument is not passed on: the amount text comes from BCUtilAmount.format for
     * the view's context, and this overload shows no tip.
     */
    public void showPaymentSuccess(String label, int amount, String currency, String merchantName, boolean playSound,
            PrivaTraBox.BCUICallback completed) {
        showSuccess(label, amount, null, merchantName, playSound, completed);
    }

    /**
     * @param tip the chosen tip as shown, or null without one
     */
    public void showPaymentSuccess(String label, int amount, String tip, String currency, String merchantName,
            boolean playSound, PrivaTraBox.BCUICallback completed) {
        showSuccess(label, amount, tip, merchantName, playSound, completed);
    }

    private void showSuccess(String label, int amount, String tip, String merchantName, boolean playSound,
            PrivaTraBox.BCUICallback completed) {
        // The screen gets both the raw amount and its formatted text. The last argument is true
        // here, as it is for a non-fatal error in showPaymentError.
        showDone(new BCPaymentDone(BCPaymentDone.BCUIState.SUCCESS, label, amount,
                BCUtilAmount.format(getContext(), amount, true), tip, merchantName, playSound, true), completed, null);
    }

    public void hidePaymentSuccess(PrivaTraBox.BCUICallback completed) {
        hideScreen(completed);
    }

    /**
     * @param icon           a drawable shown with the error, or -1 for none
     * @param message        the error's text
     * @param details        a second line under it, may be empty
     * @param fatal          the error is shown at once, without the transition
     * @param errorCallback  called when the error is tapped
     */
    public void showPaymentError(String label, int icon, String message, String details, boolean playSound,
            boolean fatal, PrivaTraBox.BCUICallback completed, final PrivaTraBox.BCUIErrorCallback errorCallback) {
        // An empty or null details leaves the message alone; otherwise details goes on a new line.
        // For example, the message Declined with the details Try again becomes Declined, a line
        // break, then Try again. The icon takes the amount slot of BCPaymentDone, and details is
        // passed a second time on its own.
        String text = TextUtils.isEmpty(details) ? message : message + "\n" + details;
        showDone(new BCPaymentDone(BCPaymentDone.BCUIState.ERROR, label, icon, text, details, null, playSound, !fatal),
                completed, errorCallback);
    }

    public void hidePaymentError(PrivaTraBox.BCUICallback completed) {
        hideScreen(completed);
    }

    public void showPaymentCanceled(String label, int amount, String currency, String merchantName,
            PrivaTraBox.BCUICallback completed) {
        // The canceled screen gets no callback of its own. Instead, completed is posted right
        // after the replace is committed, and sound stays off.
        BCFragmentPaymentCanceled screen = new BCFragmentPaymentCanceled();
        screen.setArguments(doneArguments(new BCPaymentDone(BCPaymentDone.BCUIState.CANCELED, label, amount,
                BCUtilAmount.format(getContext(), amount, true), null, merchantName, false, true)));
        showScreen(screen);
        completed(completed);
    }

    public void hidePaymentCanceled(PrivaTraBox.BCUICallback completed) {
        hideScreen(completed);
    }

    /**
     * hideScreen at the end removes the payment screen and posts completed once for everything
     * hidden here.
     */
    public void hideAll(PrivaTraBox.BCUICallback completed) {
        barcodeImage.setVisibility(View.GONE);
        barcodeNumber.setVisibility(View.GONE);
        merchantImage.setVisibility(View.GONE);
        paymentInfo.setVisibility(View.GONE);
        hideScreen(completed);
    }

    /**
     * Order matters here: showScreen clears the container's click listener, so the error listener
     * is set only after it. If the two steps were swapped, every error tap would be lost. Success
     * screens pass no error callback, which leaves the container without a listener.
     */
    private void showDone(BCPaymentDone done, PrivaTraBox.BCUICallback completed,
            final PrivaTraBox.BCUIErrorCallback errorCallback) {
        BCFragmentPaymentDone screen = new BCFragmentPaymentDone();
        screen.setArguments(doneArguments(done));
        screen.setUICallback(completed);
        showScreen(screen);
        paymentContainer.setOnClickListener(errorCallback == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorCallback.onErrorButtonClicked();
            }
        });
    }

    private static Bundle doneArguments(BCPaymentDone done) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("EXTRA_PAYMENT_DONE_DATA", done);
        return arguments;
    }

    /**
     * replace drops whatever screen sat in the container, so it holds one screen at a time.
     * commitAllowingStateLoss lets this run even after the activity has saved its state, where
     * commit would throw.
     */
    private void showScreen(Fragment screen) {
        paymentContainer.setOnClickListener(null);
        paymentContainer.setVisibility(View.VISIBLE);
        fragmentManager.beginTransaction()
                .replace(R.id.privatrabox_payment_container, screen, TAG_PAYMENT_SCREEN)
                .commitAllowingStateLoss();
    }

    /**
     * Each step is null-guarded, so hiding before init, or with no screen shown, still clears
     * whatever exists and posts completed.
     */
    private void hideScreen(PrivaTraBox.BCUICallback completed) {
        Fragment screen = fragmentManager != null ? fragmentManager.findFragmentByTag(TAG_PAYMENT_SCREEN) : null;
        if (screen != null) {
            fragmentManager.beginTransaction().remove(screen).commitAllowingStateLoss();
        }
        if (paymentContainer != null) {
            paymentContainer.setOnClickListener(null);
            paymentContainer.setVisibility(View.GONE);
        }
        completed(completed);
    }

    /**
     * View.post runs the callback later on the UI thread, after the calling show or hide method
     * has returned; a null callback is ignored.
     */
    private void completed(final PrivaTraBox.BCUICallback callback) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.completed();
                }
            });
        }
    }
}

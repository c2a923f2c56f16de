package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;

/**
 * Public view that leaves all drawing and animation to PrivaTraBoxBase. It adds only one thing: it
 * reports success and failure to the listener given in initPrivaTraBox. Every other override
 * passes its arguments to the base class unchanged.
 */
public class PrivaTraBox extends PrivaTraBoxBase {

    public interface BCUICallback {

        /**
         * completed is called when the event of an action is completed.
         * E.g. the reveal animation is completed.
         */
        void completed();
    }

    public interface BCUIErrorCallback {

        /**
         * Callback for error with single button
         */
        void onErrorButtonClicked();
    }

    public interface BCUIPaymentCallback {

        /**
         * paymentAuthorized is called when the filling animation has ended
         * and the PrivaTraBox is ready to display the authorized state.
         * @param resultCode payment result state
         * @param cardType Card Type
         * @param cardBrand Card Brand
         * @param transactionId transaction ID
         */
        void paymentAuthorized(int resultCode, int cardType, String cardBrand, String transactionId);

        /**
         * paymentCanceled is called in case the canceled button was clicked
         */
        void paymentCanceled();
    }

    /**
     * Stays null until initPrivaTraBox runs. Every notification checks for null, so calls made
     * before init still update the view but report nothing.
     */
    private BCFragmentCard.BCPaymentResultListener paymentResultListener;

    public PrivaTraBox(Context context) {
        super(context);
    }

    public PrivaTraBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivaTraBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Init() is called during the creation of the view it does the necessary initial configuration of the view
     * @param context is the standard android application context
     */
    public void initPrivaTraBox(Context context, FragmentManager fragmentManager,
            BCFragmentCard.BCPaymentResultListener resultListener, BCUICallback startupCompleted) {
        // The base setup runs first and the listener is stored after it. Calling this again
        // replaces the listener, and passing null stops all result notifications.
        super.init(context, fragmentManager, startupCompleted);
        this.paymentResultListener = resultListener;
    }

    /**
     * showBarcode is going to render a given barcode data string in the PrivaTraBox and
     * after the rendering is done and the fade-in animation is completed the callback animationCompleted
     * is called.
     * @param barcodeData is going to be rendered in the PrivaTraBox and represents the barcode payload
     * @param animationCompleted is called when the barcode is rendered and the fade-in animation has finished
     */
    @Override
    public void showBarcode(String barcodeData, BCUICallback animationCompleted) {
        super.showBarcode(barcodeData, animationCompleted);
    }

    /**
     * Pure delegation. The override keeps the protected base hook reachable through this class.
     */
    @Override
    protected void showBitmapBarcode(String barcodeData, Bitmap barcodeImage) {
        super.showBitmapBarcode(barcodeData, barcodeImage);
    }

    /**
     * hideBarcode is used to hide the shown barcode.
     * After the fade-out animation called animationCompleted when complete
     *
     * @param animationCompleted A call back when the fade animation of the barcode has finished
     */
    @Override
    public void hideBarcode(BCUICallback animationCompleted) {
        super.hideBarcode(animationCompleted);
    }

    /**
     * show a number text below the barcode
     *
     * @param number    The text to be shown in the layer
     * @param completed A call back when the fade animation of the layer has finished
     */
    @Override
    public void showBarcodeNumber(String number, BCUICallback completed) {
        super.showBarcodeNumber(number, completed);
    }

    /**
     * hide the number text below the barcode
     *
     * @param completed A call back when the fade animation of the layer has finished
     */
    @Override
    public void hideBarcodeNumber(BCUICallback completed) {
        super.hideBarcodeNumber(completed);
    }

    /**
     * show the merchant picture with a fade animation
     *
     * @param merchantPic Image to be shown in the layer
     * @param completed   A call back when the fade animation of the layer has finished
     */
    @Override
    public void showMerchantImage(Bitmap merchantPic, BCUICallback completed) {
        super.showMerchantImage(merchantPic, completed);
    }

    /**
     * hide the merchant picture with a fade animation
     *
     * @param completed A call back when the fade animation of the layer has finished
     */
    @Override
    public void hideMerchantImage(BCUICallback completed) {
        super.hideMerchantImage(completed);
    }

    /**
     * show the payment info on the default arca card. It adds the 3 star pattern of the transaction
     * before the provided default card info string
     *
     * @param defaultCardInfo Information string of the source of the transaction e.g. "4321"
     * @param isDebitCard     indicates if a dedicated Privatra featured debit card is selected
     * @param completed       A call back when the animation of the layer has finished
     */
    @Override
    public void showPaymentInfo(String defaultCardInfo, boolean isDebitCard, BCUICallback completed) {
        super.showPaymentInfo(defaultCardInfo, isDebitCard, completed);
    }

    /**
     * hide the payment info on the default arca card
     *
     * @param completed A call back when the animation of the layer has finished
     */
    @Override
    public void hidePaymentInfo(BCUICallback completed) {
        super.hidePaymentInfo(completed);
    }

    /**
     * <p>
     * showPayment is called right before the payment is authorized. It changes the display content to a centered barcode
     * and hides all other components. Also this method casts the picture of the given default card. The PrivaTraNumberPad
     * will need to be set back to unlocked.
     * <p>
     * The BCUIPaymentCallback is delivered to the PrivaTraBox and its showPaymentSuccess(), showPaymentError()
     * and showPaymentCanceled() methods will be called when the user triggers this events.
     * <p>
     * Additionally the controller has to trigger one showPaymentSuccess(), showPaymentError() or showPaymentCanceled().
     *
     * @param cardBrand    Id of the card brand
     * @param cardImageIds List of default card image ids
     * @param barperLogo   Image to be shown in the layer
     * @param payuri       the URI for the QRS payment action
     * @param completed    A call back when the animation of the layer has finished
     */
    @Override
    public void showPayment(int cardBrand, int[] cardImageIds, String barperLogo, String payuri, BCUIPaymentCallback completed) {
        super.showPayment(cardBrand, cardImageIds, barperLogo, payuri, completed);
    }

    /**
     * hidePayment change the display content to the prior state.
     * This method is a bit special since it does not use the completed callback when the animation is complete.
     * Because it is changing the state of the underlying management of the PrivatraBox.
     * This is depending on:
     * 1. the animation is fully completed and in the case of showPayment it is already saved.
     * 2. the completed callback should had performed the state changes on the NumberPad, so this is executed here again to be safe.
     */
    @Override
    public void hidePayment(BCUICallback completed) {
        super.hidePayment(completed);
    }

    /**
     * The controller will call this method in case a transaction is successfully completed.
     * The PrivaTraBox might animate a clock to count off the necessary time if the
     * provided timeoutInSeconds is greater 0.
     *
     *
     * @param cardInfoText Information string of the source of the transaction; either the mastered card or a Privatra debit card number
     * @param isDebitCard  indicates whether the transaction was performed with a Privatra debit card or a mastered card
     * @param completed    A call back when the provided timeoutInSeconds reaches zero
     */
    @Override
    public void showPaymentSuccess(String cardInfoText, int timeoutInSeconds, String displayAmount, String merchantName, boolean isDebitCard, BCUICallback completed) {
        super.showPaymentSuccess(cardInfoText, timeoutInSeconds, displayAmount, merchantName, isDebitCard, completed);
        // The notification comes after the base call, so the listener fires once the success
        // screen has been requested. It does not wait for the completed callback, which may fire
        // much later when the countdown ends.
        if(paymentResultListener != null) {
            paymentResultListener.paymentDidSucceed();
        }
    }

    /**
     * The controller will call this method in case a transaction is successfully completed.
     * The PrivaTraBox might animate a clock to count off the necessary time if the
     * provided timeoutInSeconds is greater 0.
     *
     * @param defaultCardInfo Information string of the source of the transaction e.g. "4321"
     * @param displayAmount   amount of the transaction e.g. "--Â |-- CHF"
     * @param analyticsAmount analytic amount e.g. "1.00"
     * @param merchantName    merchant name
     * @param isDebitCard     indicates if a dedicated Privatra featured debit card is selected
     * @param completed       is called when the timeoutInSeconds reaches zero
     */
    @Override
    public void showPaymentSuccess(String defaultCardInfo, int timeoutInSeconds, String displayAmount, String analyticsAmount, String merchantName, boolean isDebitCard, BCUICallback completed) {
        // This overload notifies the listener just like the one without analyticsAmount. Any new
        // success overload has to do the same, or some success paths will go unreported.
        super.showPaymentSuccess(defaultCardInfo, timeoutInSeconds, displayAmount, analyticsAmount, merchantName, isDebitCard, completed);
        if(paymentResultListener != null) {
            paymentResultListener.paymentDidSucceed();
        }
    }

    /**
     * The PrivaTraBox might animate to the prior state if the application calls the method
     *
     * @param completed is called when the fade out animation has completed
     */
    @Override
    public void hidePaymentSuccess(BCUICallback completed) {
        super.hidePaymentSuccess(completed);
    }

    /**
     * The controller will call this method in case a transaction is failed.
     * <p>
     * It might be required to call the showPayment() Method to restore the
     * status of the PrivaTraBox after an failed payment.
     *
     * @param cardInfoText                   Information string of the source of the transaction; either the mastered card or a Privatra debit card number
     * @param isDebitCard                    indicates whether the transaction was performed with a Privatra debit card or a mastered card
     * @param displayAmount                  amount of the transaction e.g. "--Â |-- CHF"
     * @param completed                      is called when the timeoutInSeconds reaches zero
     */
    public void showPaymentError(String cardInfoText, String displayAmount, String merchantName, boolean isDebitCard, BCUICallback completed) {
        // This overload sets connectionProblem to false and passes everything else to the
        // six-argument overload.
        showPaymentError(cardInfoText, displayAmount, merchantName, isDebitCard, false, completed);
    }

    /**
     * @param cardInfoText                   Information string of the source of the transaction; either the mastered card or a Privatra debit card number
     * @param displayAmount                  amount of the transaction e.g. "--Â |-- CHF"
     * @param merchantName                   merchant name
     * @param isDebitCard                    indicates whether the transaction was performed with a Privatra debit card or a mastered card
     * @param connectionProblem              indicates whether the error is a connection problem
     * @param completed                      is called when the timeoutInSeconds reaches zero
     */
    public void showPaymentError(String cardInfoText, String displayAmount, String merchantName, boolean isDebitCard, boolean connectionProblem, BCUICallback completed) {
        // This overload uses -1 as timeoutInSeconds and passes no error callback. It calls the
        // overriding eight-argument method rather than super, so every error overload reaches the
        // single place that calls paymentDidFail. That means exactly one failure notification per
        // call.
        showPaymentError(cardInfoText, -1, displayAmount, merchantName, isDebitCard, connectionProblem, completed, null);
    }

    /**
     * The controller will call this method in case a transaction is failed.
     * <p>
     * It might be required to call the showPayment() Method to restore the
     * status of the PrivaTraBox after an failed payment.
     *
     * @param cardInfoText                   Information string of the source of the transaction; either the mastered card or a Privatra debit card number
     * @param timeoutInSeconds               after this countdown the dismiss button pauses the application and the UI will be restored and cleaned up
     * @param displayAmount                  amount of the transaction e.g. "--Â |-- CHF"
     * @param merchantName                   merchant name
     * @param isDebitCard                    indicates whether the transaction was performed with a Privatra debit card or a mastered card
     * @param connectionProblem              indicates whether the error is a connection problem
     * @param completed                      is called when the timeoutInSeconds reaches zero
     * @param errorCallback                  is called when the error button is clicked
     */
    @Override
    public void showPaymentError(String cardInfoText,  int timeoutInSeconds, String displayAmount, String merchantName,
            boolean isDebitCard, boolean connectionProblem, BCUICallback completed, BCUIErrorCallback errorCallback) {
        // The base error screen is requested before the listener hears paymentDidFail. A null
        // errorCallback is passed through unchanged.
        super.showPaymentError(cardInfoText, timeoutInSeconds, displayAmount, merchantName, isDebitCard, connectionProblem, completed, errorCallback);
        if(paymentResultListener != null) {
            paymentResultListener.paymentDidFail();
        }
    }

    /**
     * The PrivaTraBox might animate to the prior state if the application calls the method
     *
     * @param completed is called when the fade out animation has completed
     */
    @Override
    public void hidePaymentError(BCUICallback completed) {
        super.hidePaymentError(completed);
    }

    /**
     * The controller will call this method in case a transaction is canceled.
     *
     *
     * @param cardInfoText Information string of the source of the transaction; either the mastered card or a Privatra debit card number
     * @param completed    is called when the timeoutInSeconds reaches zero
     */
    @Override
    public void showPaymentCanceled(String cardInfoText, int timeoutInSeconds, String displayAmount, String merchantName, BCUICallback completed) {
        // Cancellation does not call paymentResultListener. Only the success and error paths
        // report to it.
        super.showPaymentCanceled(cardInfoText, timeoutInSeconds, displayAmount, merchantName, completed);
    }

    /**
     * The PrivaTraBox might animate to the prior state if the application calls the method
     *
     * @param completed is called when the fade out animation has completed
     */
    @Override
    public void hidePaymentCanceled(BCUICallback completed) {
        super.hidePaymentCanceled(completed);
    }

    /**
     * hideAll does hide all status and payments screens
     *
     * @param completed is called when the reveal animation has completed
     */
    @Override
    public void hideAll(BCUICallback completed) {
        super.hideAll(completed);
    }

}

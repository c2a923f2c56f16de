/*
 * Declares the public number pad along with the types its callers need: a PIN length choice that
 * carries its digit count, the modes passed to enterPin, and the callback interface that reports
 * entered or newly set PINs and button clicks. The behaviour itself lives in the base class.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Public number pad view. Every override here passes its arguments unchanged to
 * PrivaTraNumberPadImpl.
 */
public class PrivaTraNumberPad extends PrivaTraNumberPadImpl {

    public PrivaTraNumberPad(Context context) {
        super(context);
    }

    public PrivaTraNumberPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivaTraNumberPad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumberPadCallback(BCNumberPadCallback callback) {
        super.setNumberPadCallback(callback);
    }

    /**
     * The chosen length is passed to the base class as the enum itself, not as its int value.
     */
    @Override
    public void setNumberOfCodePoints(BCNumberPadPinLength length) {
        super.setNumberOfCodePoints(length);
    }

    @Override
    public void showFingerprintButton(boolean show) {
        super.showFingerprintButton(show);
    }

    @Override
    public void setupPin() {
        super.setupPin();
    }

    @Override
    public void enterPin(BCNumberPadEnterPinMode mode) {
        super.enterPin(mode);
    }

    @Override
    public void showWrongPin() {
        super.showWrongPin();
    }

    /**
     * Each constant stores its digit count through its constructor, so DIGITS_4.getValue() returns
     * 4 and DIGITS_6.getValue() returns 6.
     */
    public static enum BCNumberPadPinLength {
        DIGITS_4(4), DIGITS_6(6);

        private int value;

        BCNumberPadPinLength(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    public static enum BCNumberPadEnterPinMode {
        ENTER_PIN_MODE_OLD, ENTER_PIN_MODE_CURRENT, ENTER_PIN_MODE_WRONG, ENTER_PIN_MODE_WRONG_LAST_TRY,
        ENTER_PIN_MODE_BARCODE_EXPIRED
    }

    public static interface BCNumberPadCallback {

        /**
         * Both PIN callbacks deliver the digits as a byte array rather than a String.
         */
        void onEnteredPin(byte[] pin);

        void onSetupPin(byte[] pin);

        /**
         * callback on click of the fingerprint button
         */
        void onFingerprintClicked();

        /**
         * callback on click of the terms button
         */
        void onShowTermsClicked();

        /**
         * callback to show the given url
         *
         * @param url string to the url
         */
        void showUrl(String url);

    }

}

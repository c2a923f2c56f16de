package at.privatra.sdk.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCPaymentValue represents customer specific values of a payment
 */
class BCPaymentValue implements Parcelable {

    private int code;
    private int[] digits;
    private String label;
    private String text;

    protected BCPaymentValue() {
        // do nothing
    }
    /**
     * Constructs a BCPaymentValue instance
     *
     * @param code   Numeric code representation
     * @param digits Digit presentation of the code
     * @param text   Text information for this value
     * @param label  Label for this value
     */
    protected BCPaymentValue(int code, int[] digits, String text, String label) {
        this.code = code;
        this.digits = digits;
        this.label = label;
        this.text = text;
    }

    protected final int getCode() {
        return code;
    }

    protected final String getText() {
        return text;
    }

    protected final String getLabel() {
        return label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any reader must read code, digits, text, label in this order. text comes before label,
        // unlike the field order.
        dest.writeInt(code);
        dest.writeIntArray(digits);
        dest.writeString(text);
        dest.writeString(label);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

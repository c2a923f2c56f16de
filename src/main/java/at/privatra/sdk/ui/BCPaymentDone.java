package at.privatra.sdk.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCPaymentDone represents the outcome of a payment flow
 */
class BCPaymentDone implements Parcelable {

    /** Reflects the State of the Payment flow upon finishing */
    protected enum BCUIState {
        /** indicates a successful process */
        SUCCESS,
        /** indicates that there was an error */
        ERROR,
        /** indicates that the payment was canceled */
        CANCELED
    }

    /**
     * state must be non-null when parcelled, since writeToParcel calls name() on it.
     */
    private BCPaymentDone.BCUIState state;
    private String message;
    private int amount;
    private String reference;
    private String merchantName;
    private String transactionId;
    private boolean silent;
    private boolean recoverable;

    protected BCPaymentDone() {
        // do nothing
    }

    /**
     * Constructs a BCPaymentDone instance
     *
     * @param state   Reflects the State of the Payment flow upon finishing
     *                {@link BCPaymentDone.BCUIState}
     * @param message A message describing the outcome
     * @param amount  The amount of the payment
     * @param reference Reference of the payment
     * @param merchantName Name of the merchant
     * @param transactionId Transaction ID of the payment
     * @param silent Whether the payment is silent
     * @param recoverable Whether the payment is recoverable
     */
    protected BCPaymentDone(BCUIState state, String message, int amount, String reference, String merchantName, String transactionId, boolean silent, boolean recoverable) {
        // The constructor takes merchantName before transactionId; the parcel writes them in a
        // different order.
        this.state = state;
        this.message = message;
        this.amount = amount;
        this.reference = reference;
        this.transactionId = transactionId;
        this.merchantName = merchantName;
        this.silent = silent;
        this.recoverable = recoverable;
    }

    protected final BCUIState getState() {
        return state;
    }

    protected final String getMessage() {
        return message;
    }

    protected final int getAmount() {
        return amount;
    }

    protected final String getReference() {
        return reference;
    }

    protected final String getTransactionId() {
        return transactionId;
    }

    protected final String getMerchantName() {
        return merchantName;
    }

    protected final boolean isSilent() {
        return silent;
    }

    protected final boolean isRecoverable() {
        return recoverable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any reader of this parcel has to read in exactly this order: state name, message,
        // amount, reference, transactionId, silent byte, recoverable byte, merchantName. Changing
        // the order or a type breaks unparcelling.
        dest.writeString(state.name());
        dest.writeString(message);
        dest.writeInt(amount);
        dest.writeString(reference);
        dest.writeString(transactionId);
        // Booleans are written as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (silent ? 1 : 0));
        dest.writeByte((byte) (recoverable ? 1 : 0));
        dest.writeString(merchantName);
    }

    public static final Parcelable.Creator<BCPaymentDone> CREATOR = new Parcelable.Creator<BCPaymentDone>() {
        @Override
        public BCPaymentDone createFromParcel(Parcel in) {
            BCPaymentDone done = new BCPaymentDone();
            done.state = BCUIState.valueOf(in.readString());
            done.message = in.readString();
            done.amount = in.readInt();
            done.reference = in.readString();
            done.transactionId = in.readString();
            done.silent = in.readByte() != 0;
            done.recoverable = in.readByte() != 0;
            done.merchantName = in.readString();
            return done;
        }

        @Override
        public BCPaymentDone[] newArray(int size) {
            return new BCPaymentDone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}

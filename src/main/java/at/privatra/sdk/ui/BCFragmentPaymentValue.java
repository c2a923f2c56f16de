/*
 * Shows the payment amount and follows tip changes from the card screen. setupViews registers this
 * fragment as BCFragmentCard's tipping callback and displays the base amount taken from
 * BCPaymentValue. Each valueChanged call replaces the shown amount and stores it in cents, and
 * getCurrentTipAmount derives the tip from that.
 */
package at.privatra.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BCFragmentPaymentValue extends BCFragmentBase implements BCFragmentCard.BCTippingCallback {

    private TextView amountTextView;
    private BCPaymentValue paymentValue;
    // the amount shown, in cents: the base amount plus the tip picked on the card screen
    private int currentAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privatra_sdk_ui_fragment_payment_value, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            paymentValue = getArguments().getParcelable("EXTRA_PAYMENT_VALUE_DATA");
        }
        setupViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the page that goes away no longer receives the card's tips
        BCFragmentCard.removeTippingCallback(this);
    }

    private void setupViews() {
        BCFragmentCard.setTippingCallback(this);
        amountTextView = getView().findViewById(R.id.fragment_payment_value_amount);
        updateAmountText();
    }

    /**
     * getBaseAmount and getAmount both read getCode(), so the code value is the base amount.
     * Without data the base is 0.
     */
    private int getBaseAmount() {
        if (paymentValue != null) {
            return paymentValue.getCode();
        }
        return 0;
    }

    protected int getAmount() {
        if (paymentValue != null) {
            return paymentValue.getCode();
        }
        return 0;
    }

    /**
     * Example: a base of 1000 followed by valueChanged(12.5) gives currentAmount 1250, so the tip
     * is 250. Before any change the tip is 0.
     */
    protected int getCurrentTipAmount() {
        if (paymentValue != null) {
            return currentAmount - paymentValue.getCode();
        }
        return 0;
    }

    private void updateAmountText() {
        // Resets currentAmount to the base, so the tip starts at 0.
        currentAmount = getBaseAmount();
        String amount = BCUtilAmount.format(getContext(), currentAmount, true);
        amountTextView.setText(BCUtilAmount.formatToSpan(amount));
    }

    protected String getCurrencySymbol() {
        if (paymentValue != null) {
            return paymentValue.getText();
        }
        return null;
    }

    protected String getMerchant() {
        if (paymentValue != null) {
            return paymentValue.getLabel();
        }
        return null;
    }

    @Override
    public void valueChanged(float value) {
        // A value such as 12.29 times 100 can land just below 1229 in float arithmetic. Rounding
        // gives 1229, where a plain cast could give 1228.
        currentAmount = Math.round(value * 100);
        // The displayed text is built from the float's own string form, not from currentAmount.
        String amount = BCUtilAmount.format(getContext(), value + "", true);
        amountTextView.setText(BCUtilAmount.formatToSpan(amount));
    }
}

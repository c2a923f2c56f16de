/*
 * Shows the canceled-payment screen from a BCPaymentDone parcel found under
 * "EXTRA_PAYMENT_DONE_DATA" in the arguments. The parcel's message, reference and transaction id
 * go into the header, amount and merchant text views. Without arguments or a parcel those views
 * keep their layout text. Whether a parcel is present or not, the background is tinted with the
 * SDK red colour.
 */
package at.privatra.sdk.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class BCFragmentPaymentCanceled extends BCFragmentBase {
    private BCPaymentDone paymentDone;
    private TextView headerText;
    private TextView amountText;
    private TextView merchantText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privatra_sdk_ui_fragment_payment_cancel, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The key must match the one the caller used to put the parcel into the arguments.
            // Otherwise paymentDone stays null and no text is set.
            paymentDone = (BCPaymentDone) args.getParcelable("EXTRA_PAYMENT_DONE_DATA");
        }

        populateViews();
    }

    /**
     * Runs from onViewCreated, so getView() is already non-null here.
     */
    private void populateViews() {
        headerText = getView().findViewById(R.id.fragment_payment_cancel_header);
        amountText = getView().findViewById(R.id.fragment_payment_cancel_amount);
        merchantText = getView().findViewById(R.id.fragment_payment_cancel_merchant);
        if (paymentDone != null) {
            // The three views get, in order, the message, the reference and the transaction id of
            // the parcel.
            headerText.setText(paymentDone.getMessage());
            amountText.setText(paymentDone.getReference());
            merchantText.setText(paymentDone.getTransactionId());
        }

        Drawable background = ContextCompat.getDrawable(getActivity(),  R.drawable.privatra_sdk_ui_redconfirm_no_stripes);
        // The drawable is wrapped before tinting, so DrawableCompat can apply the tint list on
        // older platform versions too.
        background = tintDrawable(background, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.blue_code_red)));
        getView().findViewById(R.id.fragment_payment_cancel_background).setBackground(background);
    }

    private static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // Returns the wrapped drawable, which is the one that carries the tint. The caller must
        // use this return value, not the original drawable.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }
}

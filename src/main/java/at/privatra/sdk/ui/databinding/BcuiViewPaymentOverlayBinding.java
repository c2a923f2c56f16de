/*
 * Holds direct references to the payment overlay's root frame and its two child pages, the message
 * view and the payment view, so callers reach them without repeated lookups. Both inflate
 * overloads create the layout and hand its root to bind. bind looks up both children by id and
 * either builds the binding or throws naming the first id not found. The binding keeps no other
 * state; all fields are set once in the constructor.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.card.paymentoverlay.message.PaymentOverlayMessageView;
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentView;

/**
 * Binding of the payment overlay: its payment and message pages.
 */
public final class BcuiViewPaymentOverlayBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final PaymentOverlayMessageView messageView;

  @NonNull
  public final PaymentOverlayPaymentView paymentView;

  public BcuiViewPaymentOverlayBinding(@NonNull FrameLayout rootView, @NonNull PaymentOverlayMessageView messageView, @NonNull PaymentOverlayPaymentView paymentView) {
    this.rootView = rootView;
    this.messageView = messageView;
    this.paymentView = paymentView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPaymentOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPaymentOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters;
    // attaching is done just below, which requires parent to be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.bcui_view_payment_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPaymentOverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.messageView;
      PaymentOverlayMessageView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }
      id = R.id.paymentView;
      PaymentOverlayPaymentView paymentView = ViewBindings.findChildViewById(rootView, id);
      if (paymentView == null) {
        break missingId;
      }
      return new BcuiViewPaymentOverlayBinding((FrameLayout) rootView, messageView, paymentView);
    }
    // Reached only through a break, with id still holding the lookup that failed; with both
    // children missing the message names messageView, the first one checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the payment page of the payment overlay, exposing the amount and header texts, a message
 * row made of a container, an image and a text, a swipe control for confirming and a reload
 * button. inflate creates the layout without attaching, optionally adds it to the parent, then
 * calls bind. bind resolves all seven children by id in declaration order and builds the binding
 * only if every lookup succeeds; otherwise it throws with the resource name of the first failed
 * id. Nothing is kept beyond these final view references.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.libraries.com.ebanx.Lib__SwipeButton;

/**
 * Binding of the payment overlay's payment page: amount, message, slide-to-confirm and reload.
 */
public final class BcuiViewPaymentOverlayPaymentBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView amount;

  /**
   * Typed as the library swipe control, so the view with this id in the layout must be that class
   * or a subclass, otherwise the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final Lib__SwipeButton confirmButton;

  @NonNull
  public final TextView headerMessage;

  @NonNull
  public final LinearLayout messageContainer;

  @NonNull
  public final ImageView messageImage;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button reloadButton;

  public BcuiViewPaymentOverlayPaymentBinding(@NonNull LinearLayout rootView, @NonNull TextView amount, @NonNull Lib__SwipeButton confirmButton, @NonNull TextView headerMessage, @NonNull LinearLayout messageContainer, @NonNull ImageView messageImage, @NonNull TextView messageText, @NonNull Button reloadButton) {
    this.rootView = rootView;
    this.amount = amount;
    this.confirmButton = confirmButton;
    this.headerMessage = headerMessage;
    this.messageContainer = messageContainer;
    this.messageImage = messageImage;
    this.messageText = messageText;
    this.reloadButton = reloadButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPaymentOverlayPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPaymentOverlayPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; parent still provides the layout parameters
    // for the root, and attachToParent is honoured only on the next line, where parent must be
    // non-null.
    View root = inflater.inflate(R.layout.bcui_view_payment_overlay_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPaymentOverlayPaymentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.amount;
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }
      id = R.id.confirmButton;
      Lib__SwipeButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }
      // headerMessage has the same id name as in the message page binding; the lookup is confined
      // to this rootView's children, so the two pages do not clash.
      id = R.id.headerMessage;
      TextView headerMessage = ViewBindings.findChildViewById(rootView, id);
      if (headerMessage == null) {
        break missingId;
      }
      id = R.id.messageContainer;
      LinearLayout messageContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageContainer == null) {
        break missingId;
      }
      id = R.id.messageImage;
      ImageView messageImage = ViewBindings.findChildViewById(rootView, id);
      if (messageImage == null) {
        break missingId;
      }
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }
      id = R.id.reloadButton;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }
      // The root is cast to LinearLayout unchecked; every child reference passed here has been
      // verified non-null.
      return new BcuiViewPaymentOverlayPaymentBinding((LinearLayout) rootView, amount, confirmButton, headerMessage, messageContainer, messageImage, messageText, reloadButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the message page of the payment overlay: a vertical root with header and
 * footer texts, an icon and a container for a loading indicator. bind resolves the four children
 * by id in a fixed order and returns the binding only when all are found; inflate produces the
 * layout first and funnels into bind. Fields are final and set together in the constructor, so a
 * binding never holds a partial set of views.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;

/**
 * Binding of the payment overlay's message page.
 */
public final class BcuiViewPaymentOverlayMessageBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView footerMessage;

  @NonNull
  public final TextView headerMessage;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout loadingContainer;

  public BcuiViewPaymentOverlayMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView footerMessage, @NonNull TextView headerMessage, @NonNull ImageView icon, @NonNull FrameLayout loadingContainer) {
    this.rootView = rootView;
    this.footerMessage = footerMessage;
    this.headerMessage = headerMessage;
    this.icon = icon;
    this.loadingContainer = loadingContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPaymentOverlayMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPaymentOverlayMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_view_payment_overlay_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPaymentOverlayMessageBinding bind(@NonNull View rootView) {
    int id;
    // Checks run footerMessage, headerMessage, icon, loadingContainer; the first null stops the
    // chain, so a layout missing both texts reports footerMessage.
    missingId: {
      id = R.id.footerMessage;
      TextView footerMessage = ViewBindings.findChildViewById(rootView, id);
      if (footerMessage == null) {
        break missingId;
      }
      id = R.id.headerMessage;
      TextView headerMessage = ViewBindings.findChildViewById(rootView, id);
      if (headerMessage == null) {
        break missingId;
      }
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }
      id = R.id.loadingContainer;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }
      // The root is cast to LinearLayout without a check, so a root of another type fails here
      // with a ClassCastException rather than the missing-view error.
      return new BcuiViewPaymentOverlayMessageBinding((LinearLayout) rootView, footerMessage, headerMessage, icon, loadingContainer);
    }
    // getResourceName turns the int id back into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

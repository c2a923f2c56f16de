/*
 * Binds the barcode layout to typed fields: the barcode image inside its card, the logo, and the
 * text views that show the code in readable form. inflate creates the view tree detached, attaches
 * it to a parent only when requested and passes the root to bind. bind looks up the six required
 * children in order and throws at the first one it cannot find, so a binding always holds all six
 * views. The constructor is public and takes its views as given, without checking them, unlike
 * bind.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;

/**
 * Binding of the barcode view: the code, its frame, the logo and the readable code.
 */
public final class BcuiViewBarcodeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView barcode;

  @NonNull
  public final TextView barcodeText;

  /**
   * A CardView around the barcode image; it is a separate field so callers can style or hide the
   * card apart from the image.
   */
  @NonNull
  public final CardView barcodeWrapper;

  @NonNull
  public final ImageView privatraLogo;

  @NonNull
  public final TextView showBarcodeText;

  /**
   * LinearLayout that holds the text views; a view with this id of any other type makes the
   * assignment in bind fail.
   */
  @NonNull
  public final LinearLayout textLayout;

  /**
   * Public, so callers can build a binding directly; it stores the arguments as given and does not
   * repeat bind's null checks.
   */
  public BcuiViewBarcodeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView barcode, @NonNull TextView barcodeText, @NonNull CardView barcodeWrapper, @NonNull ImageView privatraLogo, @NonNull TextView showBarcodeText, @NonNull LinearLayout textLayout) {
    this.rootView = rootView;
    this.barcode = barcode;
    this.barcodeText = barcodeText;
    this.barcodeWrapper = barcodeWrapper;
    this.privatraLogo = privatraLogo;
    this.showBarcodeText = showBarcodeText;
    this.textLayout = textLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewBarcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewBarcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; with attachToParent true the root is added explicitly, and a
    // null parent then throws a NullPointerException.
    View root = inflater.inflate(R.layout.bcui_view_barcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewBarcodeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order: barcode, barcodeText, barcodeWrapper, privatraLogo,
    // showBarcodeText, textLayout. The first null breaks out, and id then identifies that view for
    // the message.
    missingId: {
      id = R.id.barcode;
      ImageView barcode = ViewBindings.findChildViewById(rootView, id);
      if (barcode == null) {
        break missingId;
      }
      id = R.id.barcodeText;
      TextView barcodeText = ViewBindings.findChildViewById(rootView, id);
      if (barcodeText == null) {
        break missingId;
      }
      id = R.id.barcodeWrapper;
      // The generic lookup is cast to CardView by this assignment; a view with this id of another
      // class throws a ClassCastException.
      CardView barcodeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (barcodeWrapper == null) {
        break missingId;
      }
      id = R.id.privatraLogo;
      ImageView privatraLogo = ViewBindings.findChildViewById(rootView, id);
      if (privatraLogo == null) {
        break missingId;
      }
      id = R.id.showBarcodeText;
      TextView showBarcodeText = ViewBindings.findChildViewById(rootView, id);
      if (showBarcodeText == null) {
        break missingId;
      }
      id = R.id.textLayout;
      LinearLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }
      // The root must be a ConstraintLayout, or this cast throws a ClassCastException.
      return new BcuiViewBarcodeBinding((ConstraintLayout) rootView, barcode, barcodeText, barcodeWrapper, privatraLogo, showBarcodeText, textLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

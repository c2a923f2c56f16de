/*
 * Binds the bcui_fragment_pin layout. inflate builds the view tree and passes its root to bind.
 * bind requires a TextView with id environmentHint and a PinView with id pinView below the root,
 * and throws NullPointerException naming the first one missing.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.pin.PinView;

public final class BcuiFragmentPinBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView environmentHint;

  @NonNull
  public final PinView pinView;

  public BcuiFragmentPinBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView environmentHint, @NonNull PinView pinView) {
    this.rootView = rootView;
    this.environmentHint = environmentHint;
    this.pinView = pinView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false, so the inflated root itself comes back. When attachToParent is true, the
    // addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.bcui_fragment_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentPinBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // environmentHint is checked before pinView, so if both are absent the message names
      // environmentHint, as "Missing required view with ID: " followed by a name of the form
      // package:id/environmentHint.
      id = R.id.environmentHint;
      TextView environmentHint = ViewBindings.findChildViewById(rootView, id);
      if (environmentHint == null) {
        break missingId;
      }

      id = R.id.pinView;
      PinView pinView = ViewBindings.findChildViewById(rootView, id);
      if (pinView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new BcuiFragmentPinBinding((ConstraintLayout) rootView, environmentHint, pinView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

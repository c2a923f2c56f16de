/*
 * Binds the card overlay layout, which has a title, a message and a primary and a secondary
 * Material button, to typed fields. inflate creates the tree detached, attaches it only on request
 * and then calls bind. bind looks up the four required children by id and returns a holder only
 * when all of them are present; otherwise it throws naming the first missing id. The fields are
 * final and set once in the public constructor, which does not check its arguments itself.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding of the card's warning or blocker overlay: title, message and two buttons.
 */
public final class BcuiViewCardOverlayBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * MaterialButton rather than a plain Button, so the lookup in bind requires the view with this
   * id to be a Material button.
   */
  @NonNull
  public final MaterialButton overlayButtonPrimary;

  @NonNull
  public final MaterialButton overlayButtonSecondary;

  @NonNull
  public final TextView overlayMessage;

  @NonNull
  public final TextView overlayTitle;

  /**
   * The two buttons and the two text views have the same types, so callers must pass them in
   * parameter order; a swap compiles but binds the wrong views.
   */
  public BcuiViewCardOverlayBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton overlayButtonPrimary, @NonNull MaterialButton overlayButtonSecondary, @NonNull TextView overlayMessage, @NonNull TextView overlayTitle) {
    this.rootView = rootView;
    this.overlayButtonPrimary = overlayButtonPrimary;
    this.overlayButtonSecondary = overlayButtonSecondary;
    this.overlayMessage = overlayMessage;
    this.overlayTitle = overlayTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewCardOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewCardOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; the root is added explicitly when attachToParent is true, which
    // throws a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.bcui_view_card_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewCardOverlayBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks: primary button, secondary button, message, title. Worked example: with the
    // message and the title both missing, the exception names overlayMessage.
    missingId: {
      id = R.id.overlayButtonPrimary;
      // A view with this id that is not a MaterialButton fails with a ClassCastException at this
      // assignment instead of returning null.
      MaterialButton overlayButtonPrimary = ViewBindings.findChildViewById(rootView, id);
      if (overlayButtonPrimary == null) {
        break missingId;
      }
      id = R.id.overlayButtonSecondary;
      MaterialButton overlayButtonSecondary = ViewBindings.findChildViewById(rootView, id);
      if (overlayButtonSecondary == null) {
        break missingId;
      }
      id = R.id.overlayMessage;
      TextView overlayMessage = ViewBindings.findChildViewById(rootView, id);
      if (overlayMessage == null) {
        break missingId;
      }
      id = R.id.overlayTitle;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }
      // Requires a LinearLayout root; any other root type throws a ClassCastException.
      return new BcuiViewCardOverlayBinding((LinearLayout) rootView, overlayButtonPrimary, overlayButtonSecondary, overlayMessage, overlayTitle);
    }
    // getResourceName turns the numeric id left by the break into its resource name, so the
    // exception says which view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

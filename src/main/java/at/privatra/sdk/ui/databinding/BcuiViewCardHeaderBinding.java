/*
 * Binds the card header layout: a title placed between two guidelines, with scan, warning and
 * settings icons. inflate creates the tree detached, attaches it only on request and calls bind.
 * bind looks up the six required children in declaration order and stops at the first one it
 * cannot find, putting that id in the exception. The guidelines are looked up and checked for null
 * like the visible views. All fields are final and set once in the public constructor.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;

/**
 * Binding of the card header: the card's title between the scan/warning and the settings icons.
 */
public final class BcuiViewCardHeaderBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * A Guideline is a View in ConstraintLayout, so it has an id and takes part in bind's null check
   * even though it draws nothing.
   */
  @NonNull
  public final Guideline endGuideline;

  @NonNull
  public final ImageView iconScanCode;

  @NonNull
  public final ImageView iconSettings;

  @NonNull
  public final ImageView iconWarning;

  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final TextView title;

  /**
   * Public and stores its arguments as given; only bind checks that each view exists.
   */
  public BcuiViewCardHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline endGuideline,
      @NonNull ImageView iconScanCode, @NonNull ImageView iconSettings, @NonNull ImageView iconWarning,
      @NonNull Guideline startGuideline, @NonNull TextView title) {
    this.rootView = rootView;
    this.endGuideline = endGuideline;
    this.iconScanCode = iconScanCode;
    this.iconSettings = iconSettings;
    this.iconWarning = iconWarning;
    this.startGuideline = startGuideline;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewCardHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewCardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; when attachToParent is true the root is added explicitly, and
    // that throws a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.bcui_view_card_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewCardHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Worked example: if iconWarning and title are both missing, the lookup breaks at iconWarning,
    // so the exception names iconWarning even though title is also absent.
    missingId: {
      id = R.id.endGuideline;
      // The return type comes from the assignment, so a view with this id that is not a Guideline
      // fails with a ClassCastException.
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }
      id = R.id.iconScanCode;
      ImageView iconScanCode = ViewBindings.findChildViewById(rootView, id);
      if (iconScanCode == null) {
        break missingId;
      }
      id = R.id.iconSettings;
      ImageView iconSettings = ViewBindings.findChildViewById(rootView, id);
      if (iconSettings == null) {
        break missingId;
      }
      id = R.id.iconWarning;
      ImageView iconWarning = ViewBindings.findChildViewById(rootView, id);
      if (iconWarning == null) {
        break missingId;
      }
      id = R.id.startGuideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      // Three of the arguments are ImageViews and two are Guidelines, so their order must match
      // the constructor's parameters; a swap would still compile but mix up the icons or
      // guidelines. The cast needs a ConstraintLayout root.
      return new BcuiViewCardHeaderBinding((ConstraintLayout) rootView, endGuideline, iconScanCode,
          iconSettings, iconWarning, startGuideline, title);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception shows
    // which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

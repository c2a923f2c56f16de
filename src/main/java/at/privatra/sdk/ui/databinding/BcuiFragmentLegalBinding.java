/*
 * Binds the legal consent layout to typed fields for its title, text and accept button. inflate
 * creates the tree detached, adds it to the parent on request and hands the root to bind. bind
 * checks the three required children in a fixed order and throws at the first one it cannot find.
 * The constructor is private, so every instance comes from bind with all views present, and
 * legalRootContainer is the same object as rootView.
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
import android.widget.Button;

/**
 * Binding for the legal consent page: title, the text with the two links and the accept button.
 */
public final class BcuiFragmentLegalBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Set from rootView in the constructor, so both fields name the same layout root.
   */
  @NonNull
  public final ConstraintLayout legalRootContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView text;

  @NonNull
  public final Button button;

  /**
   * Private, so bind is the only source of instances and each field is checked for null before it
   * is stored.
   */
  private BcuiFragmentLegalBinding(@NonNull ConstraintLayout rootView, @NonNull TextView title, @NonNull TextView text, @NonNull Button button) {
    this.rootView = rootView;
    this.legalRootContainer = rootView;
    this.title = title;
    this.text = text;
    this.button = button;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentLegalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentLegalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; if attachToParent is true the root is added below, which needs
    // a non-null parent or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.bcui_fragment_legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentLegalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Worked example: if text and button are both absent, the title lookup succeeds, the text
    // lookup breaks out, and the message names text, because button is never checked.
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.button;
      // The view found for this id must be a Button; any other class fails the implicit cast with
      // a ClassCastException.
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // Requires the layout's root to be a ConstraintLayout; another root type throws a
      // ClassCastException.
      return new BcuiFragmentLegalBinding((ConstraintLayout) rootView, title, text, button);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

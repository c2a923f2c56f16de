/*
 * Binds the PIN view: a constraint layout root holding a title, a number pad, three text buttons
 * and a settings image button. Inflation always goes through bind, which checks the six children
 * by id in a fixed order and fails with a NullPointerException naming the first one absent. The
 * constructor is private, so bind is the only way to obtain an instance, and the root is exposed
 * twice, as rootView and as pinRootContainer.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.pin.NumberPad;

/**
 * Binding for the PIN view: title, the number pad and the buttons below and beside it.
 */
public final class BcuiViewPinBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Not looked up separately: the constructor sets it to the same object as rootView, so both
   * names refer to the root view.
   */
  @NonNull
  public final ConstraintLayout pinRootContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final NumberPad numberPad;

  @NonNull
  public final Button button;

  @NonNull
  public final Button buttonTextButton;

  @NonNull
  public final Button buttonShowPinInfo;

  @NonNull
  public final ImageButton settingsButton;

  private BcuiViewPinBinding(@NonNull ConstraintLayout rootView, @NonNull TextView title, @NonNull NumberPad numberPad, @NonNull Button button, @NonNull Button buttonTextButton, @NonNull Button buttonShowPinInfo, @NonNull ImageButton settingsButton) {
    this.rootView = rootView;
    this.pinRootContainer = rootView;
    this.title = title;
    this.numberPad = numberPad;
    this.button = button;
    this.buttonTextButton = buttonTextButton;
    this.buttonShowPinInfo = buttonShowPinInfo;
    this.settingsButton = settingsButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; when attachToParent is true the root is added to parent
    // below, so parent must then be non-null.
    View root = inflater.inflate(R.layout.bcui_view_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPinBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The title is checked first; if the layout lacks both title and numberPad, the exception
      // names title.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.numberPad;
      NumberPad numberPad = ViewBindings.findChildViewById(rootView, id);
      if (numberPad == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.buttonTextButton;
      Button buttonTextButton = ViewBindings.findChildViewById(rootView, id);
      if (buttonTextButton == null) {
        break missingId;
      }

      id = R.id.buttonShowPinInfo;
      Button buttonShowPinInfo = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowPinInfo == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; that same object then
      // becomes both rootView and pinRootContainer.
      return new BcuiViewPinBinding((ConstraintLayout) rootView, title, numberPad, button, buttonTextButton, buttonShowPinInfo, settingsButton);
    }
    // Only reached via break, with id holding the failed lookup; the resource name, not the raw
    // int, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

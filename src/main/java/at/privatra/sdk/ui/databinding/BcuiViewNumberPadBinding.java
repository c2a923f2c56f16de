/*
 * Binds the number pad layout: the row that holds the PIN bubbles, ten digit buttons, a clear
 * button and a biometrics button. inflate creates the tree detached, attaches it to a parent only
 * when asked and passes the root to bind. bind checks the thirteen required children in a fixed
 * order and throws at the first one that is missing, so any binding it returns has every button.
 * The constructor is private, so all instances come from bind, and the final fields keep the same
 * views for the binding's whole life.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for the number pad: the row of PIN bubbles, the digit buttons, delete and biometrics.
 */
public final class BcuiViewNumberPadBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * LinearLayout that holds the bubble row; the binding exposes only the container, not the
   * bubbles inside it.
   */
  @NonNull
  public final LinearLayout layoutBubbles;

  /**
   * The digit fields button0 to button9 are separate fields, so code that handles the digits must
   * refer to each field by name.
   */
  @NonNull
  public final MaterialButton button0;

  @NonNull
  public final MaterialButton button1;

  @NonNull
  public final MaterialButton button2;

  @NonNull
  public final MaterialButton button3;

  @NonNull
  public final MaterialButton button4;

  @NonNull
  public final MaterialButton button5;

  @NonNull
  public final MaterialButton button6;

  @NonNull
  public final MaterialButton button7;

  @NonNull
  public final MaterialButton button8;

  @NonNull
  public final MaterialButton button9;

  @NonNull
  public final MaterialButton buttonClear;

  @NonNull
  public final MaterialButton buttonBiometrics;

  /**
   * Private, so bind is the only way to create a binding; thirteen of the parameters are
   * MaterialButtons, so the order of arguments is what decides which button lands in which field.
   */
  private BcuiViewNumberPadBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout layoutBubbles, @NonNull MaterialButton button0, @NonNull MaterialButton button1, @NonNull MaterialButton button2, @NonNull MaterialButton button3, @NonNull MaterialButton button4, @NonNull MaterialButton button5, @NonNull MaterialButton button6, @NonNull MaterialButton button7, @NonNull MaterialButton button8, @NonNull MaterialButton button9, @NonNull MaterialButton buttonClear, @NonNull MaterialButton buttonBiometrics) {
    this.rootView = rootView;
    this.layoutBubbles = layoutBubbles;
    this.button0 = button0;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.button6 = button6;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.buttonClear = buttonClear;
    this.buttonBiometrics = buttonBiometrics;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewNumberPadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewNumberPadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; when attachToParent is true the root is added explicitly, and a
    // null parent then throws a NullPointerException.
    View root = inflater.inflate(R.layout.bcui_view_number_pad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewNumberPadBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Worked example: if button7 and buttonBiometrics are both missing, layoutBubbles and button0
    // to button6 resolve, the check breaks at button7, and the exception names button7;
    // buttonBiometrics is never looked up.
    missingId: {
      id = R.id.layoutBubbles;
      // The lookup's type comes from this assignment, so a view with this id that is not a
      // LinearLayout throws a ClassCastException rather than returning null.
      LinearLayout layoutBubbles = ViewBindings.findChildViewById(rootView, id);
      if (layoutBubbles == null) {
        break missingId;
      }

      id = R.id.button0;
      // Every button lookup is assigned to a MaterialButton, so a plain Button with one of these
      // ids fails with a ClassCastException.
      MaterialButton button0 = ViewBindings.findChildViewById(rootView, id);
      if (button0 == null) {
        break missingId;
      }

      id = R.id.button1;
      MaterialButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      MaterialButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.button3;
      MaterialButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button4;
      MaterialButton button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.button5;
      MaterialButton button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = R.id.button6;
      MaterialButton button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = R.id.button7;
      MaterialButton button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = R.id.button8;
      MaterialButton button8 = ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = R.id.button9;
      MaterialButton button9 = ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      // buttonClear and buttonBiometrics are checked last, after all ten digits, so a missing
      // digit is always reported before either of them.
      id = R.id.buttonClear;
      MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonBiometrics;
      MaterialButton buttonBiometrics = ViewBindings.findChildViewById(rootView, id);
      if (buttonBiometrics == null) {
        break missingId;
      }

      // Each argument must match the constructor's parameter order, with layoutBubbles first, then
      // the digits from 0 to 9, then clear and biometrics. Swapping two buttons still compiles but
      // links keys to the wrong fields. The cast needs a ConstraintLayout root.
      return new BcuiViewNumberPadBinding((ConstraintLayout) rootView, layoutBubbles, button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonClear, buttonBiometrics);
    }
    // getResourceName turns the numeric id left by the break into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

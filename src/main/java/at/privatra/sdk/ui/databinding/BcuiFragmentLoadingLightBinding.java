/*
 * Wraps the bcui_fragment_loading_light layout, whose root must be a ConstraintLayout and is the
 * only view exposed. inflate builds the view tree and hands its root to bind, which wraps it.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;

public final class BcuiFragmentLoadingLightBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  public BcuiFragmentLoadingLightBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentLoadingLightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentLoadingLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater return the inflated root rather than the parent, and the
    // parent, if given, only supplies layout parameters. Attaching happens below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_loading_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentLoadingLightBinding bind(@NonNull View rootView) {
    // No child lookup would fail on a null root, so null is rejected here with the message
    // "rootView" instead of wrapping nothing.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BcuiFragmentLoadingLightBinding((ConstraintLayout) rootView);
  }
}

/*
 * Binds the layout that contains only a loader container. inflate creates the tree detached,
 * attaches it to the parent if requested, then calls bind. bind needs one lookup, so it checks it
 * inline and throws a NullPointerException naming the id if the loader is missing. Both fields are
 * final and set once, so a binding stays tied to the tree it was built from.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;

/**
 * Binding of the PrisaNo screen: the loader that holds the loading view.
 */
public final class BcuiFragmentPrisanoBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout loader;

  public BcuiFragmentPrisanoBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout loader) {
    this.rootView = rootView;
    this.loader = loader;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentPrisanoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; when attachToParent is true the root is added explicitly, and
    // that throws a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.bcui_fragment_prisano, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentPrisanoBinding bind(@NonNull View rootView) {
    int id = R.id.loader;
    // rootView and loader are separate fields: the root is the layout's top FrameLayout, and
    // loader is the child with the loader id found inside it.
    FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
    if (loader == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the root of the layout to be a FrameLayout; any other type throws a
    // ClassCastException.
    return new BcuiFragmentPrisanoBinding((FrameLayout) rootView, loader);
  }
}

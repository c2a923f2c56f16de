/*
 * Binds the bcui_fragment_vas_webview layout, whose root is itself a VasWebView. There are no
 * children to look up, so rootView and webView both refer to that one view.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.vas.VasWebView;

public final class BcuiFragmentVasWebviewBinding implements ViewBinding {
  @NonNull
  public final VasWebView rootView;

  @NonNull
  public final VasWebView webView;

  public BcuiFragmentVasWebviewBinding(@NonNull VasWebView rootView, @NonNull VasWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public VasWebView getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentVasWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentVasWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_fragment_vas_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentVasWebviewBinding bind(@NonNull View rootView) {
    // With no lookups to fail, null is checked explicitly so a null argument fails here with
    // "rootView" instead of producing a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is any other view type.
    VasWebView view = (VasWebView) rootView;
    return new BcuiFragmentVasWebviewBinding(view, view);
  }
}

/*
 * Declares the binding type for the web view page and keeps final references to its progress bar
 * and its PWA web view. Subclasses pass both views to the constructor once their lookup is done.
 * The static inflate and bind methods route through DataBindingUtil, using its default component
 * when none is given.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.presentation.widgets.BCUIWebViewPWA;

/**
 * Binding for the web view page layout. It exposes the progress bar and the PWA web view.
 */
public abstract class PrivatraSdkUiFragmentWebviewBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar privatraSdkUiFragmentWebviewProgressBar;

  @NonNull
  public final BCUIWebViewPWA privatraSdkUiFragmentWebviewWebview;

  /**
   * _localFieldCount is forwarded to ViewDataBinding as the number of observable fields the
   * subclass tracks; the web view binding implementation passes 0.
   */
  protected PrivatraSdkUiFragmentWebviewBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ProgressBar privatraSdkUiFragmentWebviewProgressBar,
      BCUIWebViewPWA privatraSdkUiFragmentWebviewWebview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.privatraSdkUiFragmentWebviewProgressBar = privatraSdkUiFragmentWebviewProgressBar;
    this.privatraSdkUiFragmentWebviewWebview = privatraSdkUiFragmentWebviewWebview;
  }

  @NonNull
  public static PrivatraSdkUiFragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // The returned object is the concrete binding built for this layout id, already holding both
    // views.
    return DataBindingUtil.<PrivatraSdkUiFragmentWebviewBinding>inflate(inflater, R.layout.privatra_sdk_ui_fragment_webview, root, attachToRoot, component);
  }

  @NonNull
  public static PrivatraSdkUiFragmentWebviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentWebviewBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast holds only when view is the root of privatra_sdk_ui_fragment_webview.
    return (PrivatraSdkUiFragmentWebviewBinding)bind(component, view, R.layout.privatra_sdk_ui_fragment_webview);
  }
}

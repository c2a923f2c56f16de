/*
 * Declares the abstract binding type for the PIN page layout. The static inflate and bind
 * overloads delegate to DataBindingUtil, filling in its default component when the caller passes
 * none, and return the concrete binding the library creates for this layout.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.R;

/**
 * Binding for the PIN page layout. It has no variables and exposes only its root.
 */
public abstract class PrivatraSdkUiFragmentPinBinding extends ViewDataBinding {

  protected PrivatraSdkUiFragmentPinBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static PrivatraSdkUiFragmentPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // DataBindingUtil inflates the layout and returns its binding; root and attachToRoot behave as
    // they do for a LayoutInflater.
    return DataBindingUtil.<PrivatraSdkUiFragmentPinBinding>inflate(inflater, R.layout.privatra_sdk_ui_fragment_pin, root, attachToRoot, component);
  }

  @NonNull
  public static PrivatraSdkUiFragmentPinBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentPinBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast assumes view was inflated from privatra_sdk_ui_fragment_pin; bind looks the binding
    // up by that layout id.
    return (PrivatraSdkUiFragmentPinBinding)bind(component, view, R.layout.privatra_sdk_ui_fragment_pin);
  }
}

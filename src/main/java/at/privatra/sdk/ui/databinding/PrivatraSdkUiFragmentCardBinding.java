/*
 * Gives typed access to the card fragment layout, whose single bound view is a FrameLayout
 * container, together with a nullable Boolean loading variable. Each inflate and bind overload
 * leads to DataBindingUtil with the card layout resource and uses the default binding component
 * when none is given. A subclass supplies the container and implements setLoading.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.R;

public abstract class PrivatraSdkUiFragmentCardBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout privatraSdkUiFragmentCardContainer;

  /**
   * A boxed Boolean, so null is distinct from false; getLoading returns null until a subclass
   * setter stores a value.
   */
  @Bindable
  protected Boolean mLoading;

  /**
   * Stores the container the subclass resolved; the field count is passed on unchanged.
   */
  protected PrivatraSdkUiFragmentCardBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, FrameLayout privatraSdkUiFragmentCardContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.privatraSdkUiFragmentCardContainer = privatraSdkUiFragmentCardContainer;
  }

  public abstract void setLoading(@Nullable Boolean loading);

  @Nullable
  public Boolean getLoading() {
    return mLoading;
  }

  @NonNull
  public static PrivatraSdkUiFragmentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with DataBindingUtil.getDefaultComponent(), which is null unless the app installed
    // one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<PrivatraSdkUiFragmentCardBinding>inflate(inflater, R.layout.privatra_sdk_ui_fragment_card, root, attachToRoot, component);
  }

  @NonNull
  public static PrivatraSdkUiFragmentCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // No parent is given, so the root comes back unattached and without parent layout params.
    return DataBindingUtil.<PrivatraSdkUiFragmentCardBinding>inflate(inflater, R.layout.privatra_sdk_ui_fragment_card, null, false, component);
  }

  @NonNull
  public static PrivatraSdkUiFragmentCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentCardBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // Relies on the layout id to choose the binding class, so only a view from the card layout
    // yields this type.
    return (PrivatraSdkUiFragmentCardBinding)bind(component, view, R.layout.privatra_sdk_ui_fragment_card);
  }
}

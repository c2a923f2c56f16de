/*
 * Gives typed access to the main fragment layout: a FrameLayout container plus a nullable Boolean
 * loading variable. It has the same set of inflate and bind factories as the card binding, pointed
 * at the main fragment layout resource. The subclass supplies the container through the
 * constructor and implements setLoading.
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

public abstract class PrivatraSdkUiFragmentMainBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout privatraSdkUiFragmentMainContainer;

  /**
   * A boxed Boolean: null until set and distinct from false; subclasses write it in setLoading.
   */
  @Bindable
  protected Boolean mLoading;

  /**
   * The caller has already located the container; _localFieldCount is passed on to
   * ViewDataBinding.
   */
  protected PrivatraSdkUiFragmentMainBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, FrameLayout privatraSdkUiFragmentMainContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.privatraSdkUiFragmentMainContainer = privatraSdkUiFragmentMainContainer;
  }

  public abstract void setLoading(@Nullable Boolean loading);

  @Nullable
  public Boolean getLoading() {
    return mLoading;
  }

  @NonNull
  public static PrivatraSdkUiFragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in DataBindingUtil.getDefaultComponent() and keeps the caller's parent and attach
    // choice.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<PrivatraSdkUiFragmentMainBinding>inflate(inflater, R.layout.privatra_sdk_ui_fragment_main, root, attachToRoot, component);
  }

  @NonNull
  public static PrivatraSdkUiFragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Passes no parent and false, so the inflated root is left detached.
    return DataBindingUtil.<PrivatraSdkUiFragmentMainBinding>inflate(inflater, R.layout.privatra_sdk_ui_fragment_main, null, false, component);
  }

  @NonNull
  public static PrivatraSdkUiFragmentMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiFragmentMainBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The layout id decides which binding class bind produces, so the view must come from the main
    // fragment layout for the cast to hold.
    return (PrivatraSdkUiFragmentMainBinding)bind(component, view, R.layout.privatra_sdk_ui_fragment_main);
  }
}

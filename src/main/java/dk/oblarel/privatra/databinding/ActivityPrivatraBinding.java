/*
 * Abstract binding type for the activity_privatra layout. The static inflate and bind methods pass
 * the work to DataBindingUtil with this layout id and return the result as this type. Callers then
 * reach the views through the two final fields.
 */
package dk.oblarel.privatra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dk.oblarel.privatra.R;

/**
 * Binding for the PrivatraActivity layout. It exposes the included toolbar and the fragment
 * container.
 */
public abstract class ActivityPrivatraBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * The included toolbar's own binding, not a View; the toolbar's views are reached through it.
   */
  @NonNull
  public final BcViewToolbarBinding toolbar;

  protected ActivityPrivatraBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, FrameLayout fragmentContainer, BcViewToolbarBinding toolbar) {
    // _localFieldCount is the number of observable fields the binding watches.
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityPrivatraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The forms without a component use the default DataBindingComponent set through
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityPrivatraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<ActivityPrivatraBinding>inflate(inflater, R.layout.activity_privatra, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPrivatraBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityPrivatraBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // For a view that already exists, such as one inflated without data binding; the layout id
    // selects which binding is made.
    return (ActivityPrivatraBinding)bind(component, view, R.layout.activity_privatra);
  }
}

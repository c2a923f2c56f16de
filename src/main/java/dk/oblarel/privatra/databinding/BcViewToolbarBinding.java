/*
 * Data-binding class for the bc_view_toolbar layout that holds its Toolbar in a final field. The
 * inflate overloads pass the layout id to DataBindingUtil, which builds the concrete subclass. The
 * bind overloads attach to a view that is already inflated. The overloads without a component use
 * the default binding component.
 */
package dk.oblarel.privatra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dk.oblarel.privatra.R;

/**
 * Binding for the toolbar layout. It exposes the toolbar.
 */
public abstract class BcViewToolbarBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar viewToolbar;

  /**
   * The toolbar arrives already found by the subclass; this class only stores it.
   */
  protected BcViewToolbarBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, Toolbar viewToolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.viewToolbar = viewToolbar;
  }

  @NonNull
  public static BcViewToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BcViewToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // When attachToRoot is false, root only supplies layout parameters, and the caller adds the
    // view itself.
    return DataBindingUtil.<BcViewToolbarBinding>inflate(inflater, R.layout.bc_view_toolbar, root, attachToRoot, component);
  }

  @NonNull
  public static BcViewToolbarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BcViewToolbarBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // ViewDataBinding looks up the generated binding for this layout id; the cast holds because
    // the id is bc_view_toolbar.
    return (BcViewToolbarBinding)bind(component, view, R.layout.bc_view_toolbar);
  }
}

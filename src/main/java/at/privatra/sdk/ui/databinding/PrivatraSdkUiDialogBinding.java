/*
 * Gives typed access to the dialog layout: a coordinator root, two AppCompat buttons and a slot
 * for the dialog view model. Callers create it through the static inflate or bind factories, which
 * pass the layout resource and a binding component to DataBindingUtil. The overloads without a
 * component use the default one. The concrete subclass supplies the view references through the
 * protected constructor and implements setViewModel.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel;

public abstract class PrivatraSdkUiDialogBinding extends ViewDataBinding {
  @NonNull
  public final CoordinatorLayout activityCoordinatorLayout;

  @NonNull
  public final AppCompatButton negativeButton;

  @NonNull
  public final AppCompatButton positiveButton;

  @Bindable
  protected BCUIDialogViewModel mViewModel;

  /**
   * _localFieldCount tells the base class how many observable objects the subclass tracks; the
   * three views are already resolved by the caller and stored as given.
   */
  protected PrivatraSdkUiDialogBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      CoordinatorLayout activityCoordinatorLayout, AppCompatButton negativeButton,
      AppCompatButton positiveButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activityCoordinatorLayout = activityCoordinatorLayout;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
  }

  public abstract void setViewModel(@Nullable BCUIDialogViewModel viewModel);

  @Nullable
  public BCUIDialogViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static PrivatraSdkUiDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default component, which is null unless the app has installed one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<PrivatraSdkUiDialogBinding>inflate(inflater, R.layout.privatra_sdk_ui_dialog, root, attachToRoot, component);
  }

  @NonNull
  public static PrivatraSdkUiDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // No parent is passed, so the root is returned unattached and gets no layout params from a
    // parent.
    return DataBindingUtil.<PrivatraSdkUiDialogBinding>inflate(inflater, R.layout.privatra_sdk_ui_dialog, null, false, component);
  }

  @NonNull
  public static PrivatraSdkUiDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiDialogBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    // The layout id selects which binding class the view is bound with, so the view must come from
    // this layout for the cast to hold.
    return (PrivatraSdkUiDialogBinding)bind(component, view, R.layout.privatra_sdk_ui_dialog);
  }
}

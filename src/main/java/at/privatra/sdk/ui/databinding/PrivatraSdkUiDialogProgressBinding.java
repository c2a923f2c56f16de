/*
 * Gives typed access to the progress dialog layout: a coordinator root, a BCUILoadingIndicatorView
 * and a text view, plus a BCUIDialogViewModel slot. Each static inflate and bind overload ends in
 * DataBindingUtil with the progress dialog layout resource. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). The concrete view references arrive through the protected
 * constructor, and a subclass implements setViewModel.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel;
import at.privatra.sdk.ui.presentation.widgets.BCUILoadingIndicatorView;

public abstract class PrivatraSdkUiDialogProgressBinding extends ViewDataBinding {
  @NonNull
  public final CoordinatorLayout activityCoordinatorLayout;

  @NonNull
  public final BCUILoadingIndicatorView privatraSdkUiDialogProgressIndicator;

  @NonNull
  public final AppCompatTextView privatraSdkUiDialogProgressText;

  /**
   * The field is protected so the subclass setter can write it while getViewModel here reads it
   * back; it holds whatever was last set, and null before any call.
   */
  @Bindable
  protected BCUIDialogViewModel mViewModel;

  /**
   * Only subclasses construct this; they resolve the three views first and pass the count of
   * observed fields through to ViewDataBinding.
   */
  protected PrivatraSdkUiDialogProgressBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, CoordinatorLayout activityCoordinatorLayout,
      BCUILoadingIndicatorView privatraSdkUiDialogProgressIndicator,
      AppCompatTextView privatraSdkUiDialogProgressText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activityCoordinatorLayout = activityCoordinatorLayout;
    this.privatraSdkUiDialogProgressIndicator = privatraSdkUiDialogProgressIndicator;
    this.privatraSdkUiDialogProgressText = privatraSdkUiDialogProgressText;
  }

  public abstract void setViewModel(@Nullable BCUIDialogViewModel viewModel);

  @Nullable
  public BCUIDialogViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static PrivatraSdkUiDialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies the layout params for the inflated view; with attachToRoot true the view is
    // also added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiDialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<PrivatraSdkUiDialogProgressBinding>inflate(inflater, R.layout.privatra_sdk_ui_dialog_progress, root, attachToRoot, component);
  }

  @NonNull
  public static PrivatraSdkUiDialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiDialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent, for callers that add the root view themselves.
    return DataBindingUtil.<PrivatraSdkUiDialogProgressBinding>inflate(inflater, R.layout.privatra_sdk_ui_dialog_progress, null, false, component);
  }

  @NonNull
  public static PrivatraSdkUiDialogProgressBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PrivatraSdkUiDialogProgressBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The view must have been inflated from the progress dialog layout, because the layout id
    // picks the binding class that the result is cast to.
    return (PrivatraSdkUiDialogProgressBinding)bind(component, view, R.layout.privatra_sdk_ui_dialog_progress);
  }
}

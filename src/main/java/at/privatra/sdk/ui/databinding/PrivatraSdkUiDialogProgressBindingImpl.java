/*
 * Concrete binding for the progress dialog layout, and it binds no values: executeBindings only
 * clears the dirty bits and setViewModel just stores the reference. The constructor resolves three
 * views, the coordinator by binding tag and the indicator and text by their ids. It hands them to
 * the parent class and schedules a first pass.
 */
package at.privatra.sdk.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.BR;
import at.privatra.sdk.ui.R;

public class PrivatraSdkUiDialogProgressBindingImpl extends PrivatraSdkUiDialogProgressBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.privatra_sdk_ui_dialog_progress_indicator, 1);
        sViewsWithIds.put(R.id.privatra_sdk_ui_dialog_progress_text, 2);
    }

    private long mDirtyFlags = -1L;

    public PrivatraSdkUiDialogProgressBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // Three slots: the coordinator at 0 and the two id-mapped views at 1 and 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private PrivatraSdkUiDialogProgressBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (at.privatra.sdk.ui.presentation.widgets.BCUILoadingIndicatorView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // Only the coordinator carries a binding tag to clear; the id-mapped views keep their
        // tags.
        this.activityCoordinatorLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 2 is the bit just above the single 0x1 view model bit and serves as the
                // full-rebind mark.
                mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel ViewModel) {
        // Stores the reference only: no change listener is registered, no dirty bit is set and no
        // rebind is requested.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel(fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(int fieldId) {
        // Only BR._all marks the model dirty; changes to named properties return false and cause
        // no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }


    @Override
    protected void executeBindings() {
        // Nothing is bound, so a pass only resets the flags, after which hasPendingBindings
        // returns false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}

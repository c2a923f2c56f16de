/*
 * Concrete binding for the web view page: it locates the progress bar and the web view by id and
 * passes them to the base class, but binds no data to them. Dirty flags are all set at
 * construction, reduced to one bit by invalidateAll and cleared by executeBindings.
 */
package at.privatra.sdk.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.R;

/**
 * Web view page binding: the root, the progress bar and the web view; nothing is bound to them.
 */
public class PrivatraSdkUiFragmentWebviewBindingImpl extends PrivatraSdkUiFragmentWebviewBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array: 1 for the progress bar, 2 for the
        // web view; slot 0 is the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.privatra_sdk_ui_fragment_webview_progress_bar, 1);
        sViewsWithIds.put(R.id.privatra_sdk_ui_fragment_webview_webview, 2);
    }

    private long mDirtyFlags = -1L;

    public PrivatraSdkUiFragmentWebviewBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // 3 is the array size: the root plus the two ids registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private PrivatraSdkUiFragmentWebviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable fields; the array slots are cast to the exact types the base class
        // declares.
        super(bindingComponent, root, 0
            , (android.widget.ProgressBar) bindings[1]
            , (at.privatra.sdk.ui.presentation.widgets.BCUIWebViewPWA) bindings[2]
            );
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 1L;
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
        // The layout declares no variables, so nothing is accepted.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}

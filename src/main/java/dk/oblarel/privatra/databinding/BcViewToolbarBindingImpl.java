/*
 * Concrete binding for bc_view_toolbar with no variables and no observed fields; its only job is
 * to find the toolbar and keep a dirty flag. The public constructor maps the view tree into a
 * two-slot array, and the private one reads the toolbar from that array. invalidateAll marks the
 * binding dirty and schedules a rebind; executeBindings only clears the flag.
 */
package dk.oblarel.privatra.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import dk.oblarel.privatra.R;

/**
 * Toolbar binding: the root and the toolbar; nothing is bound to them.
 */
public class BcViewToolbarBindingImpl extends BcViewToolbarBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The value 1 is the slot that mapBindings fills with the toolbar; slot 0 holds the root,
        // so the array size passed below is 2.
        sViewsWithIds.put(R.id.view_toolbar, 1);
    }

    /**
     * Every bit is set until the constructor's invalidateAll sets the flag to 1; executeBindings
     * sets it to 0, and hasPendingBindings then reports false.
     */
    private long mDirtyFlags = -1L;

    public BcViewToolbarBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private BcViewToolbarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        ((View) bindings[0]).setTag(null);
        // Tagging the root with this binding lets a later bind on the same view return it.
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
        // The layout declares no variables, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}

/*
 * Concrete binding of the activity_privatra layout. The public constructor maps the views into an
 * array by index (root 0, toolbar include 1, container 2) and passes them to the base class. With
 * no variables or observed fields, binding only forwards invalidation, pending checks and
 * execution to the toolbar binding, under a dirty flag guarded by this object's lock.
 */
package dk.oblarel.privatra.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import dk.oblarel.privatra.R;

/**
 * PrivatraActivity binding: the root, the included toolbar (index 1) and the fragment container.
 */
public class ActivityPrivatraBindingImpl extends ActivityPrivatraBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Size 3 matches the view count given to mapBindings; index 0 is the root, which holds the
        // include.
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(0,
            new String[] {"bc_view_toolbar"},
            new int[] {1},
            new int[] {R.layout.bc_view_toolbar});
        sViewsWithIds = new SparseIntArray();
        // Index 2 is the container, found by its id.
        sViewsWithIds.put(R.id.fragment_container, 2);
    }

    private long mDirtyFlags = -1L;

    public ActivityPrivatraBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ActivityPrivatraBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (dk.oblarel.privatra.databinding.BcViewToolbarBinding) bindings[1]
            );
        ((View) bindings[0]).setTag(null);
        setContainedBinding(this.toolbar);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value means a rebind is pending.
                mDirtyFlags = 2L;
        }
        toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return toolbar.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout has no variables, so every variable id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Cleared before the toolbar runs its bindings, so an invalidation made meanwhile
            // marks the binding dirty again.
            mDirtyFlags = 0;
        }
        executeBindingsOn(toolbar);
    }
}

/*
 * Binds a BCUIDialogViewModel to the dialog layout: an icon, a title, a message and two buttons.
 * setViewModel registers the model as observed local field 0 and marks it dirty. Property changes
 * come back through onFieldChange as single bits in mDirtyFlags. executeBindings later snapshots
 * those bits, calls only the getters whose bits are set and pushes the values into the views.
 * Clicks go through two numbered OnClickListener wrappers into _internalCallbackOnClick, which
 * calls the model's positive or negative handler. Every update of mDirtyFlags after construction
 * takes the instance lock.
 */
package at.privatra.sdk.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import at.privatra.sdk.ui.BR;
import at.privatra.sdk.ui.generated.callback.OnClickListener;

public class PrivatraSdkUiDialogBindingImpl extends PrivatraSdkUiDialogBinding implements OnClickListener.Listener {

    /**
     * Neither included layouts nor id lookups are needed, so mapBindings finds all six views
     * through their binding tags.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final androidx.appcompat.widget.AppCompatImageView mboundView1;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView2;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView3;
    // click listeners: id 2 for the positive button, id 1 for the negative button
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    /**
     * Bit 0x1 is the whole view model, bits 0x2 to 0x100 are its eight properties from icon to
     * textColor, and 0x200 is the full rebind. The field starts at -1 (all bits), but the
     * constructor's invalidateAll replaces that with 0x200 before any pass runs.
     */
    private long mDirtyFlags = -1L;

    public PrivatraSdkUiDialogBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // mapBindings fills a six-slot array: slot 0 is the coordinator, 1 to 3 are the icon,
        // title and message, and 4 and 5 are the negative and positive buttons, matching the casts
        // below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private PrivatraSdkUiDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count: only the view model is observed, as local field 0.
        super(bindingComponent, root, 1
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatButton) bindings[4]
            , (androidx.appcompat.widget.AppCompatButton) bindings[5]
            );
        // Each captured view has its binding tag cleared so it is not matched again; setRootTag
        // then links the root view back to this binding.
        this.activityCoordinatorLayout.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.AppCompatImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (androidx.appcompat.widget.AppCompatTextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (androidx.appcompat.widget.AppCompatTextView) bindings[3];
        this.mboundView3.setTag(null);
        this.negativeButton.setTag(null);
        this.positiveButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        // Schedules the first full binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment is enough here because every mask tested in executeBindings
                // includes 0x200, so the next pass rewrites every view and re-attaches the click
                // listeners.
                mDirtyFlags = 512L;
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
        // Only BR.viewModel is accepted; any other id returns false and changes nothing, and a
        // value of the wrong type makes the cast throw ClassCastException.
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
        // Registration comes before storing, so later property changes of the new model reach
        // onFieldChange as local field 0; the listener on that slot moves to the new model.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 is in every property mask, so the next pass re-reads every getter of the new
            // model.
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding are told the variable changed; requestRebind then schedules
        // executeBindings instead of running it now.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the view model registered in setViewModel; returning true asks the base
        // class to schedule a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel(fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(int fieldId) {
        // BR._all means an unspecified change, so the whole model is marked; each named property
        // sets only its own bit. For example, a title change ORs in 0x8, and in executeBindings
        // only the 0x209 mask matches it, so only getTitle is read and only the title view is set.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.icon) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.iconColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.message) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.negativeButtonText) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.backgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.positiveButtonText) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.textColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // Unknown property ids return false, so changes the layout does not use trigger no rebind.
        return false;
    }


    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock, so bits that another thread sets
            // after this point stay in mDirtyFlags for the next pass and are not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are used when the model is null or a bit is clear; with a null model the
        // views get icon 0, null texts and colors, and false for the negative button's visibility.
        int viewModelIcon = 0;
        boolean viewModelNegativeButtonTextHasValue = false;
        android.content.res.ColorStateList viewModelIconColor = null;
        java.lang.String viewModelTitle = null;
        android.text.Spanned viewModelMessage = null;
        java.lang.String viewModelPositiveButtonText = null;
        java.lang.String viewModelNegativeButtonText = null;
        android.content.res.ColorStateList viewModelBackgroundColor = null;
        android.content.res.ColorStateList viewModelTextColor = null;
        // The model is read once into a local, so a concurrent setViewModel cannot swap it partway
        // through this pass.
        at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel viewModel = mViewModel;

        // 0x3ff covers all ten bits; no getter runs when nothing is dirty.
        if ((dirtyFlags & 0x3ffL) != 0) {


            // Text and visibility share one mask, so the negative button's visibility is
            // recomputed whenever its text is.
            if ((dirtyFlags & 0x221L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.negativeButtonText
                        viewModelNegativeButtonText = viewModel.getNegativeButtonText();
                    }


                    // the negative button is only shown when it has a text
                    viewModelNegativeButtonTextHasValue = viewModelNegativeButtonText != null;
            }
            if ((dirtyFlags & 0x209L) != 0 && viewModel != null) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
            }
            if ((dirtyFlags & 0x203L) != 0 && viewModel != null) {
                    // read viewModel.icon
                    viewModelIcon = viewModel.getIcon();
            }
            if ((dirtyFlags & 0x211L) != 0 && viewModel != null) {
                    // read viewModel.message
                    viewModelMessage = viewModel.getMessage();
            }
            if ((dirtyFlags & 0x205L) != 0 && viewModel != null) {
                    // read viewModel.iconColor
                    viewModelIconColor = viewModel.getIconColor();
            }
            if ((dirtyFlags & 0x281L) != 0 && viewModel != null) {
                    // read viewModel.positiveButtonText
                    viewModelPositiveButtonText = viewModel.getPositiveButtonText();
            }
            if ((dirtyFlags & 0x301L) != 0 && viewModel != null) {
                    // read viewModel.textColor
                    viewModelTextColor = viewModel.getTextColor();
            }
            if ((dirtyFlags & 0x241L) != 0 && viewModel != null) {
                    // read viewModel.backgroundColor
                    viewModelBackgroundColor = viewModel.getBackgroundColor();
            }
        }
        // Each view update tests the same mask as the getter that feeds it, so a view is only
        // touched when its value was re-read.
        if ((dirtyFlags & 0x203L) != 0) {
            this.mboundView1.setImageResource(viewModelIcon);
        }
        if ((dirtyFlags & 0x205L) != 0) {
            at.privatra.sdk.ui.presentation.binding.BCUICommonBindingAdaptersKt.setBackgroundTint(this.mboundView1, viewModelIconColor);
        }
        if ((dirtyFlags & 0x209L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelTitle);
        }
        if ((dirtyFlags & 0x211L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewModelMessage);
        }
        if ((dirtyFlags & 0x221L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.negativeButton, viewModelNegativeButtonText);
            at.privatra.sdk.ui.presentation.binding.BCUICommonBindingAdaptersKt.booleanVisibility(this.negativeButton, viewModelNegativeButtonTextHasValue);
        }
        // Listeners are attached only on a full rebind; a new view model needs no re-attach
        // because the callback reads mViewModel at click time.
        if ((dirtyFlags & 0x200L) != 0) {
            this.negativeButton.setOnClickListener(mCallback1);
            this.positiveButton.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x241L) != 0) {
            at.privatra.sdk.ui.presentation.binding.BCUICommonBindingAdaptersKt.setBackgroundTint(this.positiveButton, viewModelBackgroundColor);
        }
        if ((dirtyFlags & 0x281L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.positiveButton, viewModelPositiveButtonText);
        }
        if ((dirtyFlags & 0x301L) != 0) {
            this.positiveButton.setTextColor(viewModelTextColor);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        at.privatra.sdk.ui.presentation.viewmodles.dialogs.BCUIDialogViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // mViewModel is copied to a local before the switch, so a click with no model set does
        // nothing; any other sourceId is ignored.
        switch(sourceId) {
            case 2: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onPositiveClicked();
                }
                break;
            }
            case 1: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onNegativeClicked();
                }
                break;
            }
        }
    }
}

package dk.oblarel.privatra.ui.base;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * This class acts as base class for the fragments of this application.
  */
public class BCBaseFragment extends Fragment {

    /**
     * The host's progress dialog is dismissed before this fragment pauses.
     */
    @Override public void onPause() {
        dismissProgressDialog();
        super.onPause();
    }

    /**
     * Shows a progress dialog.
     */
    protected void showProgressDialog() {
        // isAdded guards getActivity. The host must extend BCBaseActivity or the cast throws
        // ClassCastException.
        if (isAdded()) {
            ((BCBaseActivity) getActivity()).showProgressDialog();
        }
    }

    /**
     * Dismisses a progress dialog for the respective activity.
     */
    protected void dismissProgressDialog() {
        if (isAdded()) {
            ((BCBaseActivity) getActivity()).dismissProgressDialog();
        }
    }

    protected void showNoNetworkDialog(final DialogInterface.OnClickListener onClickListener) {
        if (isAdded()) {
            ((BCBaseActivity) getActivity()).showNoNetworkDialog(onClickListener);
        }
    }
}

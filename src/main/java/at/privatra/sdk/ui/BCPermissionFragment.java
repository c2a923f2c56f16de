package at.privatra.sdk.ui;

import android.content.Intent;

public class BCPermissionFragment extends BCFragmentBase {

    public PermissionManager mPermissionManager = PermissionManager.getInstance();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        // try to handle permission here
        if(!mPermissionManager.handlePermissionsResult(BCPermissionFragment.this, requestCode, permission, grantResult))
            // not handled by the permission manager: pass it on
            super.onRequestPermissionsResult(requestCode, permission, grantResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // try to handle activity result intent here
        if(!mPermissionManager.handleActivityResult(getActivity(), requestCode))
            super.onActivityResult(requestCode, resultCode, data);
    }
}

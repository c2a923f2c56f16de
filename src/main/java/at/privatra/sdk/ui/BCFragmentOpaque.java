package at.privatra.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The filled page of the swipe-to-pay pager, reached when the payment is authorised.
 */
public class BCFragmentOpaque extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.blue_code_blue));
        return view;
    }
}

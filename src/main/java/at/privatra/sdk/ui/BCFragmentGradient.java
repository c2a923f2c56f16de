package at.privatra.sdk.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The page between the payment value and the filled page of the swipe-to-pay pager: the fill fading
 * in.
 */
public class BCFragmentGradient extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                ContextCompat.getColor(inflater.getContext(), R.color.blue_code_blue),
                ContextCompat.getColor(inflater.getContext(), R.color.blue_code_white_transparent)}));
        return view;
    }
}

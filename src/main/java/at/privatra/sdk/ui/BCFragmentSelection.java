/*
 * Shows one text passed in the arguments under EXTRA_SELECTION_TEXT. Without arguments, the text
 * view keeps the text from its layout.
 */
package at.privatra.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BCFragmentSelection extends BCFragmentBase {

    public static final String EXTRA_SELECTION_TEXT = "EXTRA_SELECTION_TEXT";
    private String selectionText;
    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privatra_sdk_ui_fragment_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives an empty string rather than null.
            selectionText = getArguments().getString(EXTRA_SELECTION_TEXT, "");
        }
        updateText();
    }

    private void updateText() {
        textView = getView().findViewById(R.id.fragment_selection_text);
        // Checked again because selectionText is only set when arguments exist.
        if (getArguments() != null) {
            textView.setText(selectionText);
        }
    }
}

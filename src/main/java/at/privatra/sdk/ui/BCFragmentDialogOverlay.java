/*
 * Shows a full-screen hint overlay that highlights the region given by anchorRect and places a
 * bold-marked hint text with arrows next to it. The overlay widget draws the highlight from the
 * rect, and the content block is offset from the rect's left and top corner. The dialog cannot be
 * cancelled with back or an outside touch. It closes when the overlay is tapped or the fragment
 * pauses, and dismiss checks isAdded and allows state loss so that a close during pause is still
 * accepted.
 */
package at.privatra.sdk.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import at.privatra.sdk.core.BCDisplayUtil;

public class BCFragmentDialogOverlay extends AppCompatDialogFragment {

    private BCWidgetOverlay overlay;
    private RelativeLayout contentLayout;
    private TextView hintText;

    /**
     * Screen rect to highlight, set only through getInstance. onViewCreated reads its left and
     * top, so a null rect fails when the view is built.
     */
    private Rect anchorRect;

    private ImageView arrowLeft;
    private ImageView arrowRight;

    private int index = 0;

    public static BCFragmentDialogOverlay getInstance(Rect anchorRect) {
        BCFragmentDialogOverlay dialog = new BCFragmentDialogOverlay();
        dialog.anchorRect = anchorRect;
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the SDK dialog theme before the dialog is created in onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.PrivaTra_SDK_UI_DialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        getActivity().getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // FLAG_SECURE keeps the dialog window out of screenshots and screen recordings and off
        // non-secure displays.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        return dialog;
    }

    @Override
    public void onPause(){
        super.onPause();
        dismiss();
    }

    @Override
    public void dismiss(){
        if (isAdded()){
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.privatra_sdk_ui_dialog_overlay,  container);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With the dialog not cancelable, back presses and outside touches are ignored. The
        // overlay click below is the user's only way to close it.
        this.setCancelable(false);

        overlay = view.findViewById(R.id.privatra_sdk_ui_dialog_overlay_layout);
        contentLayout = view.findViewById(R.id.privatra_sdk_ui_dialog_overlay_content_layout);
        hintText = view.findViewById(R.id.privatra_sdk_ui_dialog_overlay_hint);
        arrowLeft = view.findViewById(R.id.privatra_sdk_ui_dialog_overlay_arrow_left);
        arrowRight = view.findViewById(R.id.privatra_sdk_ui_dialog_overlay_arrow_right);

        index = 0;

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The same horizontal offset is used for the left and right margins. For example, if the
        // 26 converts to 52 px and anchorRect.left is 100, both side margins are 152 px. The top
        // margin is anchorRect.top plus the converted 44.
        int margin = BCDisplayUtil.DPI2PX(getContext(), 26);
        int width = anchorRect.left + margin;
        int height = anchorRect.top + BCDisplayUtil.DPI2PX(getContext(), 44);

        FrameLayout.LayoutParams relativeLayout = new FrameLayout.LayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        relativeLayout.setMargins(width, height, width, 0);
        contentLayout.setLayoutParams(relativeLayout);
        contentLayout.requestLayout();

        // The overlay draws its highlight from the same rect that positions the text, so the two
        // stay aligned.
        overlay.setScanCircle(anchorRect);
        // The bold part is wrapped in <b> tags and put into the format string, then Html.fromHtml
        // turns the markup into styled text.
        hintText.setText(Html.fromHtml(String.format(getString(R.string.privatra_sdk_ui_card_qr_code_hint),  "<b>" + getString(R.string.privatra_sdk_ui_card_qr_code_hint_bold) + "</b>")));
        arrowLeft.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, so the right arrow still takes up its layout space.
        arrowRight.setVisibility(View.INVISIBLE);
    }
}

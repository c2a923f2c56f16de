/*
 * Shows the final screen of a payment from a BCPaymentDone read out of the fragment arguments.
 * onViewCreated reads the data, then updateViews looks up the views and fills either the success
 * or the error container, picks the header icon and hands over to showSuccessIcons or
 * showErrorState. Both of those tint a striped and an unstriped background, and animateTransition
 * slides these in one after the other. The end of the second slide calls uiCallback.completed().
 * The running AnimatorSet is kept in a field so that a later transition can stop it first.
 */
package at.privatra.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Locale;

public class BCFragmentPaymentDone extends BCFragmentBase {

    protected ImageView mBgBefore;
    protected ImageView mBgAfter;
    protected RelativeLayout mSuccessContainer;
    protected RelativeLayout mErrorContainer;
    protected TextView mHeaderTextView;
    protected TextView mMessageTextView;
    protected TextView mErrorMessageTextView;
    protected ImageView mPaymentHeaderIcon;
    protected ImageView mErrorMessageIcon;
    protected TextView mTippingTextView;
    /**
     * Kept between calls so that animateTransition can stop a transition that is still running
     * before it starts a new one.
     */
    private AnimatorSet animatorSet;
    /**
     * Null when the fragment has no arguments. updateViews then only looks up the views and leaves
     * their content as the layout defines it.
     */
    private BCPaymentDone paymentDone;
    /**
     * Notified when the background transition finishes. It may stay null, and then no one is told.
     */
    private PrivaTraBox.BCUICallback uiCallback;

    public void setUICallback(PrivaTraBox.BCUICallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privatra_sdk_ui_fragment_payment_done, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // getParcelable gives null when the key is missing, which has the same effect as
            // having no arguments.
            paymentDone = getArguments().getParcelable("EXTRA_PAYMENT_DONE_DATA");
        }
        updateViews();
    }

    private void updateViews() {
        mSuccessContainer = getView().findViewById(R.id.fragment_payment_done_success_container);
        mErrorContainer = getView().findViewById(R.id.fragment_payment_done_error_container);
        mHeaderTextView = getView().findViewById(R.id.fragment_payment_done_header);
        mMessageTextView = getView().findViewById(R.id.fragment_payment_done_message);
        mTippingTextView = getView().findViewById(R.id.fragment_payment_done_tipping);
        mErrorMessageTextView = getView().findViewById(R.id.fragment_payment_done_error_message);
        mErrorMessageIcon = getView().findViewById(R.id.fragment_payment_done_error_message_icon);
        mBgBefore = getView().findViewById(R.id.fragment_payment_done_background_pre_animation);
        mBgAfter = getView().findViewById(R.id.fragment_payment_done_background_post_animation);
        mPaymentHeaderIcon = getView().findViewById(R.id.fragment_payment_done_header_icon);

        if (paymentDone != null) {
            // Any state other than SUCCESS counts as an error, so exactly one of the two
            // containers is visible.
            mSuccessContainer.setVisibility(paymentDone.getState() == BCPaymentDone.BCUIState.SUCCESS ? View.VISIBLE : View.GONE);
            mErrorContainer.setVisibility(paymentDone.getState() != BCPaymentDone.BCUIState.SUCCESS ? View.VISIBLE : View.GONE);

            mHeaderTextView.setText(paymentDone.getMessage());

            // An empty or null message hides the header icon with INVISIBLE, which keeps its space
            // in the layout. The image that is set below stays hidden.
            if (TextUtils.isEmpty(paymentDone.getMessage())) {
                mPaymentHeaderIcon.setVisibility(View.INVISIBLE);
            }

            if (paymentDone.getState() == BCPaymentDone.BCUIState.SUCCESS) {
                mPaymentHeaderIcon.setImageResource(R.drawable.privatra_sdk_ui_transaction_success);

                // On success the reference is shown as the message, formatted into a span by
                // BCUtilAmount.
                mMessageTextView.setText(BCUtilAmount.formatToSpan(paymentDone.getReference()));

                mTippingTextView.setText(String.format(Locale.getDefault(), getString(R.string.privatra_sdk_ui_payment_done_tipping), paymentDone.getMerchantName()));
                // INVISIBLE rather than GONE keeps the row's space when there is no merchant name.
                // The text above is still formatted in that case.
                mTippingTextView.setVisibility(paymentDone.getMerchantName() == null ? View.INVISIBLE : View.VISIBLE);

                showSuccessIcons();

                // The beep is played only when isSilent() returns true. The path is handed to
                // BCUtilMediaPlayer.
                if (paymentDone.isSilent()) {
                    BCUtilMediaPlayer mediaPlayer = new BCUtilMediaPlayer(getContext());
                    mediaPlayer.playSound("sounds/Blue_Code_Beep_YES.wav");
                }

            } else {
                mPaymentHeaderIcon.setImageResource(R.drawable.privatra_sdk_ui_transaction_failure);
                // On error the reference carries the error text.
                mErrorMessageTextView.setText(paymentDone.getReference());

                // -1 means no icon. Any other value is passed to setImageResource as a drawable
                // resource id, so it has to be a valid id.
                if (paymentDone.getAmount() != -1) {
                    mErrorMessageIcon.setImageResource(paymentDone.getAmount());
                    mErrorMessageIcon.setVisibility(View.VISIBLE);
                } else {
                    mErrorMessageIcon.setVisibility(View.GONE);
                }

                // Recoverable errors animate the same way a success does. Other errors show the
                // static red background at once.
                showErrorState(paymentDone.isRecoverable());

                if (paymentDone.isSilent()) {
                    BCUtilMediaPlayer mediaPlayer = new BCUtilMediaPlayer(getContext());
                    mediaPlayer.playSound("sounds/Blue_Code_Beep_NO.wav");
                }
            }
        }
    }

    private void showSuccessIcons() {
        // Both backgrounds get the same green tint. The striped one is shown first and the
        // unstriped one after it.
        Drawable bg =
                ContextCompat.getDrawable(
                        getActivity(), R.drawable.privatra_sdk_ui_greenconfirm);
        Drawable bgNoStripes =
                ContextCompat.getDrawable(
                        getActivity(), R.drawable.privatra_sdk_ui_greenconfirm_no_stripes);
        bg = tintDrawable(
                bg,
                ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.blue_code_green)));
        bgNoStripes = tintDrawable(
                bgNoStripes,
                ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.blue_code_green)));
        animateTransition(bg, bgNoStripes);
    }

    private void showErrorState(boolean isRecoverable) {
        Drawable bg =
                ContextCompat.getDrawable(
                        getActivity(), R.drawable.privatra_sdk_ui_redconfirm);
        Drawable bgNoStripes =
                ContextCompat.getDrawable(
                        getActivity(), R.drawable.privatra_sdk_ui_redconfirm_no_stripes);
        bg = tintDrawable(
                bg,
                ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.blue_code_red)));
        bgNoStripes = tintDrawable(
                bgNoStripes,
                ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.blue_code_red)));
        // Without the animation no animator listener runs, so uiCallback.completed() is not called
        // on the non-recoverable path. Only the unstriped drawable is shown.
        if (isRecoverable) {
            animateTransition(bg, bgNoStripes);
        } else {
            mBgBefore.setVisibility(View.GONE);
            mBgAfter.setImageDrawable(bgNoStripes);
            mBgAfter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Utility method to tint a drawable.
     *
     * @param drawable drawable resource to tint
     * @return tinted drawable
     */
    public Drawable tintDrawable(Drawable drawable, ColorStateList tintColor) {
        // The tint is set on the wrapper returned by DrawableCompat.wrap, so callers must use the
        // return value rather than the drawable they passed in.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, tintColor);
        return wrappedDrawable;
    }

    private void animateTransition(Drawable before, Drawable after) {
        // Stops a previous transition before the same ImageViews are reused. Without this, two
        // sets could animate the views at once.
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
        }

        // Both views start hidden. Each one is made visible only in its animator's
        // onAnimationStart, so neither appears before its slide begins.
        mBgBefore.setVisibility(View.GONE);
        mBgAfter.setVisibility(View.GONE);

        mBgBefore.setImageDrawable(before);
        mBgAfter.setImageDrawable(after);

        // Each loadAnimator call returns a new animator instance, which is why the enter animator
        // is loaded again later for the second view instead of being shared. The casts assume that
        // each resource's root is an ObjectAnimator.
        ObjectAnimator before_enter = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.privatra_sdk_ui_animator_enter_from_left);
        ObjectAnimator before_exit = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.privatra_sdk_ui_animator_exit_to_right);
        before_enter.setTarget(mBgBefore);
        before_exit.setTarget(mBgBefore);

        before_enter.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mBgBefore.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ObjectAnimator after_enter = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.privatra_sdk_ui_animator_enter_from_left);
        after_enter.setTarget(mBgAfter);

        after_enter.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mBgAfter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Fires when the unstriped background has finished entering. This is the only
                // place where the caller is told the transition is done.
                if (uiCallback != null) {
                    uiCallback.completed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // before_enter runs first. When it ends, before_exit and after_enter start together, so
        // the striped view leaves to the right while the unstriped one enters from the left.
        animatorSet = new AnimatorSet();
        animatorSet.play(before_enter);
        animatorSet.play(before_exit).after(before_enter);
        animatorSet.play(after_enter).after(before_enter);
        animatorSet.start();
    }
}

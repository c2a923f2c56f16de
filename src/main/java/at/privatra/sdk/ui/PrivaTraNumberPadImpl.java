/*
 * A RelativeLayout that inflates a number-pad layout and drives a PIN flow through setup,
 * confirmation and verification. Each digit tap adds one entry to enteredPins while bubblesView
 * shows the progress. When the count reaches pinLength, onPinComplete acts on state: SETUP stores
 * the entry and moves to CONFIRM; CONFIRM compares the repeat with it and either passes the PIN to
 * callback.onSetupPin or falls back to SETUP; VERIFY hands the digits to callback.onEnteredPin.
 * updateTitleAndTerms and the visibility helpers redraw the title, terms text and keys from state
 * and enterPinMode, and a one-shot layout listener shrinks the keys to fit the height. state
 * starts null, so setupPin or enterPin must run before any digit is tapped.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

import at.privatra.sdk.core.BCDisplayUtil;
import at.privatra.sdk.ui.PrivaTraNumberPad.BCNumberPadCallback;
import at.privatra.sdk.ui.PrivaTraNumberPad.BCNumberPadEnterPinMode;
import at.privatra.sdk.ui.PrivaTraNumberPad.BCNumberPadPinLength;

import java.util.Arrays;
import java.util.LinkedList;

class PrivaTraNumberPadImpl extends RelativeLayout {

    /**
     * Flow step: SETUP takes the first entry, CONFIRM takes the repeat, and VERIFY takes an
     * existing PIN that the callback checks.
     */
    protected enum BCNumberPadState {
        SETUP,
        CONFIRM,
        VERIFY
    }

    /**
     * Ties each digit button's view id to the text it shows and the character it adds to the PIN.
     */
    protected enum BCNumberPadButtonType {
        PIN_CODE_BUTTON_1(R.id.view_numberpad_pin_code_button_1, "1"),
        PIN_CODE_BUTTON_2(R.id.view_numberpad_pin_code_button_2, "2"),
        PIN_CODE_BUTTON_3(R.id.view_numberpad_pin_code_button_3, "3"),
        PIN_CODE_BUTTON_4(R.id.view_numberpad_pin_code_button_4, "4"),
        PIN_CODE_BUTTON_5(R.id.view_numberpad_pin_code_button_5, "5"),
        PIN_CODE_BUTTON_6(R.id.view_numberpad_pin_code_button_6, "6"),
        PIN_CODE_BUTTON_7(R.id.view_numberpad_pin_code_button_7, "7"),
        PIN_CODE_BUTTON_8(R.id.view_numberpad_pin_code_button_8, "8"),
        PIN_CODE_BUTTON_9(R.id.view_numberpad_pin_code_button_9, "9"),
        PIN_CODE_BUTTON_0(R.id.view_numberpad_pin_code_button_0, "0");

        private int buttonId;
        private String digit;

        BCNumberPadButtonType(int buttonId, String digit) {
            this.buttonId = buttonId;
            this.digit = digit;
        }

        public final int getId() {
            return buttonId;
        }

        public final String getValue() {
            return digit;
        }
    }

    /**
     * Built with no Looper argument, so the constructing thread must have a Looper. It posts the
     * delayed title reset after a confirm mismatch.
     */
    protected Handler mUiHandler;

    private Context context;

    private BCNumberPadCallback callback;

    private LinearLayout bubbleContainer;
    private BCNumberPadBubblesView bubblesView;

    private AppCompatButton digitsButton;
    private AppCompatButton forgotPinButton;
    private BCNumberPadButton deleteButton;
    private BCNumberPadButton fingerprintButton;

    private TextView title;
    private TextView titleDescription;
    private TextView termsText;

    private BCNumberPadState state;
    private BCNumberPadEnterPinMode enterPinMode;

    /**
     * Holds one byte array per tapped digit, in entry order, and extractPinBytes reads only
     * element 0 of each. Its size is what onPinComplete compares with pinLength and what sets the
     * delete key's visibility.
     */
    private LinkedList<byte[]> enteredPins;

    /**
     * Holds the first entry between the SETUP and CONFIRM steps. It is set to null once the
     * confirm step finishes, whether the two entries matched or not.
     */
    private byte[] setupPin;

    /**
     * Set to DIGITS_4 in initViews until setNumberOfCodePoints changes it.
     */
    private BCNumberPadPinLength pinLength;

    public PrivaTraNumberPadImpl(Context context) {
        this(context, null);
    }

    public PrivaTraNumberPadImpl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivaTraNumberPadImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initViews();
    }

    private void initViews() {
        mUiHandler = new Handler();

        enteredPins = new LinkedList<>();

        inflate(context, R.layout.privatra_sdk_ui_view_numberpad, this);

        bubblesView = findViewById(R.id.view_numberpad_pin_code_bubbles);

        View iconView = findViewById(R.id.view_numberpad_icon);
        // The icon is set to GONE, so it gives up its space, when the height from
        // BCDisplayUtil.getDisplayHeight is below 1720, in whatever unit that method returns.
        iconView.setVisibility(BCDisplayUtil.getDisplayHeight(context) < 1720 ? GONE : VISIBLE);

        title = findViewById(R.id.view_numberpad_title);
        titleDescription = findViewById(R.id.view_numberpad_title_description);
        termsText = findViewById(R.id.view_numberpad_terms_text);

        bubbleContainer = findViewById(R.id.view_keyboard_bubble_container);

        digitsButton = findViewById(R.id.view_numberpad_pin_code_button_digits);
        digitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text names the length it switches to. While it shows the 4-digit
                // string, a tap picks DIGITS_4 and relabels it with the 6-digit string, and the
                // reverse happens otherwise. clearPin follows because digits typed for the old
                // length no longer fit the new count.
                if (digitsButton.getText().equals(context.getString(R.string.privatra_sdk_ui_numberpad_digits_4))) {
                    setNumberOfCodePoints(BCNumberPadPinLength.DIGITS_4);
                    digitsButton.setText(context.getString(R.string.privatra_sdk_ui_numberpad_digits_6));
                } else {
                    setNumberOfCodePoints(BCNumberPadPinLength.DIGITS_6);
                    digitsButton.setText(context.getString(R.string.privatra_sdk_ui_numberpad_digits_4));
                }

                clearPin();
            }
        });

        forgotPinButton = findViewById(R.id.view_numberpad_pin_code_button_forgot_pin);
        forgotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.showUrl(context.getString(R.string.privatra_sdk_ui_numberpad_forgot_pin_url));
                }
            }
        });

        deleteButton = findViewById(R.id.view_numberpad_pin_code_button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bubblesView and enteredPins are trimmed together so the bubbles shown keep
                // matching the digits stored. The isEmpty guard keeps removeLast from throwing
                // NoSuchElementException on an empty list.
                bubblesView.removeBubble();

                if (!enteredPins.isEmpty()) {
                    enteredPins.removeLast();
                }

                updateDeleteButtonVisibility();
            }
        });

        fingerprintButton = findViewById(R.id.view_numberpad_pin_code_button_fingerprint);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFingerprintClicked();
                }
            }
        });

        // Each digit button gets its label and a listener that closes over its own enum constant.
        for (final BCNumberPadButtonType type : BCNumberPadButtonType.values()) {
            AppCompatButton bubbleButton = findViewById(type.getId());
            bubbleButton.setText(type.getValue());
            bubbleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is stored only when addBubble returns true, meaning the bubbles view
                    // accepted another bubble; onPinComplete then checks whether the full length
                    // has been reached.
                    if (type.getValue() != null && bubblesView.addBubble()) {
                        // getBytes on a one-character digit string gives a single byte, its
                        // character code; under UTF-8, "7" gives 55.
                        enteredPins.add(type.getValue().getBytes());
                        onPinComplete();
                    }

                    updateDeleteButtonVisibility();
                }
            });
        }

        pinLength = BCNumberPadPinLength.DIGITS_4;

        updateDeleteButtonVisibility();

        // Key sizes depend on the container's measured height, which exists only after layout, so
        // the work runs in a global-layout listener.
        bubbleContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removing the listener first makes the resize run once, on the first layout pass;
                // later size changes do not run it again.
                bubbleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // There are four rows of keys with three margins between them, so three margins
                // come off the container height and the rest is split into four key heights.
                int verticalPadding = getResources().getDimensionPixelSize(R.dimen.privatra_sdk_ui_pin_pad_button_margin) * 3;
                int keyboardHeight = bubbleContainer.getHeight() - verticalPadding;
                int keyboardButtonSize = keyboardHeight / 4;
                int normalSizeButton = getResources().getDimensionPixelSize(R.dimen.privatra_sdk_ui_pin_pad_bubble_radius);

                int bubbleMargin = getResources().getDimensionPixelSize(R.dimen.privatra_sdk_ui_numberpad_bubble_view_vertical_margin);
                // The bubble margin scales by key size over normal size. Example: with a margin of
                // 10 and a container of 460, the key height is (460 - 30) / 4 = 107; with a normal
                // size of 120, a bubble margin of 20 becomes 20 * 107 / 120 = 17.
                bubbleMargin = (int) ((float) bubbleMargin * ((float) keyboardButtonSize / (float) normalSizeButton));
                ((MarginLayoutParams) bubblesView.getLayoutParams()).setMargins(0, bubbleMargin, 0, bubbleMargin);
                bubblesView.requestLayout();

                // The space freed by shrinking both bubble margins is shared across the four rows:
                // (20 - 17) * 2 / 4 = 1 in integer math, so the key becomes 108.
                int bubberViewIncrement = (getResources().getDimensionPixelSize(R.dimen.privatra_sdk_ui_numberpad_bubble_view_vertical_margin) - bubbleMargin) * 2 / 4;
                keyboardButtonSize = keyboardButtonSize + bubberViewIncrement;

                int textSize = (int) getResources().getDimension(R.dimen.privatra_sdk_ui_numberpad_button_text_size);
                // Keys never grow past the normal size. Smaller keys scale the text by the same
                // integer percentage: 108 * 100 / 120 = 90, so a 36 px text size becomes 32.
                if (keyboardButtonSize > normalSizeButton) {
                    keyboardButtonSize = normalSizeButton;
                } else {
                    textSize = textSize * (keyboardButtonSize * 100 / normalSizeButton) / 100;
                }

                // Layout sizes are overridden only when the keys shrank. At the clamped normal
                // size, the sizes from the layout file stay as they are.
                if (keyboardButtonSize != normalSizeButton) {
                    ViewGroup.LayoutParams params = fingerprintButton.getLayoutParams();
                    params.width = keyboardButtonSize;
                    params.height = keyboardButtonSize;
                    fingerprintButton.setLayoutParams(params);

                    params = deleteButton.getLayoutParams();
                    params.width = keyboardButtonSize;
                    params.height = keyboardButtonSize;
                    deleteButton.setLayoutParams(params);

                    for (final BCNumberPadButtonType type : BCNumberPadButtonType.values()) {
                        AppCompatButton bubbleButton = findViewById(type.getId());

                        ViewGroup.LayoutParams buttonParams = bubbleButton.getLayoutParams();
                        buttonParams.width = keyboardButtonSize;
                        buttonParams.height = keyboardButtonSize;
                        bubbleButton.setLayoutParams(buttonParams);

                        bubbleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }
            }
        });
    }

    /**
     * Labels the toggle with the length opposite to the one given, the same convention the digits
     * button listener uses.
     */
    private void updateDigitsButton(BCNumberPadPinLength length) {
        if (length == BCNumberPadPinLength.DIGITS_4) {
            digitsButton.setText(context.getString(R.string.privatra_sdk_ui_numberpad_digits_6));
        } else if (length == BCNumberPadPinLength.DIGITS_6) {
            digitsButton.setText(context.getString(R.string.privatra_sdk_ui_numberpad_digits_4));
        }
    }

    protected void setNumberPadCallback(BCNumberPadCallback callback) {
        this.callback = callback;
    }

    /**
     * Keeps pinLength and the bubble count in step. Entered digits are left untouched; the toggle
     * listener clears them right after calling this.
     */
    protected void setNumberOfCodePoints(BCNumberPadPinLength length) {
        this.pinLength = length;
        this.bubblesView.setNumberOfCodePoints(length.getValue());

        updateDigitsButton(length);

        updateDeleteButtonVisibility();
    }

    /**
     * The key shows only during VERIFY; in other states it stays INVISIBLE, so the grid keeps its
     * slot. It acts on the current state, so it must be called after enterPin.
     */
    protected void showFingerprintButton(boolean show) {
        if (state == BCNumberPadState.VERIFY) {
            fingerprintButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        } else {
            fingerprintButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * setupPin is not reset here; any earlier value is overwritten when the next SETUP entry
     * completes.
     */
    protected void setupPin() {
        clearPin();

        state = BCNumberPadState.SETUP;
        updateTitleAndTerms();
        updateButtonsVisibility();

        fingerprintButton.setVisibility(INVISIBLE);
    }

    /**
     * Sets the digit toggle and forgot-PIN visibility directly rather than through
     * updateButtonsVisibility. A fingerprint key that is GONE becomes INVISIBLE, holding its place
     * until showFingerprintButton reveals it.
     */
    protected void enterPin(BCNumberPadEnterPinMode mode) {
        enterPinMode = mode;

        clearPin();

        state = BCNumberPadState.VERIFY;

        termsText.setVisibility(View.VISIBLE);
        updateTitleAndTerms();

        digitsButton.setVisibility(INVISIBLE);
        forgotPinButton.setVisibility(View.VISIBLE);

        if (fingerprintButton.getVisibility() == GONE) {
            fingerprintButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Has no effect outside VERIFY. It shakes the whole pad, drops the digits and switches the
     * title to the red wrong-PIN text with its description.
     */
    protected void showWrongPin() {
        if (state == BCNumberPadState.VERIFY) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.privatra_sdk_ui_anim_shake);
            startAnimation(shakeAnimation);

            clearPin();

            enterPinMode = BCNumberPadEnterPinMode.ENTER_PIN_MODE_WRONG;
            updateTitleAndTerms();
        }
    }

    /**
     * Takes the first byte of each entry, giving one byte per digit: "1234" becomes {49, 50, 51,
     * 52}. An empty list gives an empty array.
     */
    private static byte[] extractPinBytes(LinkedList<byte[]> enteredPins) {
        byte[] pinBytes = new byte[enteredPins.size()];

        for (int i = 0; i < enteredPins.size(); i++) {
            pinBytes[i] = enteredPins.get(i)[0];
        }

        return pinBytes;
    }

    private boolean checkPinMatch() {
        byte[] pinBytes = extractPinBytes(enteredPins);
        // Arrays.equals is also false when setupPin is null or the two lengths differ.
        if (!Arrays.equals(pinBytes, setupPin)) {
            // On a mismatch the flow restarts at SETUP and the stored first entry is discarded, so
            // both entries must be typed again.
            state = BCNumberPadState.SETUP;
            updateButtonsVisibility();

            setupPin = null;

            clearPin();

            TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18_Red);
            title.setText(R.string.privatra_sdk_ui_numberpad_enter_pin_wrong);
            titleDescription.setVisibility(View.VISIBLE);

            // After 2000 ms the red text gives way to the normal title. The Runnable reads state
            // when it runs, so it shows whatever step is current at that moment.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTitleAndTerms();
                }
            }, 2000L);

            return false;
        }

        return true;
    }

    private void onPinComplete() {
        // Acts only when the count equals pinLength exactly; a shorter entry just waits for more
        // taps.
        if (enteredPins.size() == pinLength.getValue()) {
            switch (state) {
                case SETUP:
                    // The first entry is copied out before clearPin empties the list for the
                    // repeat.
                    setupPin = extractPinBytes(enteredPins);

                    state = BCNumberPadState.CONFIRM;
                    updateButtonsVisibility();

                    clearPin();

                    updateTitleAndTerms();
                    break;

                case CONFIRM:
                    // On a match the terms text is redrawn and the digits still held go to
                    // onSetupPin; enteredPins is not cleared at this step.
                    if (checkPinMatch()) {
                        setupPin = null;
                        termsText.setMovementMethod(LinkMovementMethod.getInstance());
                        BCUtilText.setTextViewHTML(termsText, context.getText(R.string.privatra_sdk_ui_numberpad_terms_post_setup), new BCUtilText.BCTextLinkClickListener() {
                            @Override
                            public void onTextLinkClicked(View view, String text) {
                                if (callback != null) {
                                    callback.onShowTermsClicked();
                                }
                            }
                        });

                        if (callback != null) {
                            callback.onSetupPin(extractPinBytes(enteredPins));
                        }
                    }
                    break;

                case VERIFY:
                    // This view does no check of its own. The digits stay in enteredPins until
                    // showWrongPin, the delete key, or a new setupPin or enterPin call removes
                    // them.
                    if (callback != null) {
                        callback.onEnteredPin(extractPinBytes(enteredPins));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The length toggle shows only in SETUP. Forgot-PIN shows only in VERIFY and is GONE
     * otherwise, so it takes no space.
     */
    private void updateButtonsVisibility() {
        digitsButton.setVisibility(state == BCNumberPadState.SETUP ? View.VISIBLE : View.INVISIBLE);
        forgotPinButton.setVisibility(state != BCNumberPadState.VERIFY ? View.GONE : View.VISIBLE);
    }

    private void updateDeleteButtonVisibility() {
        // Delete appears only when at least one digit is stored; INVISIBLE keeps its grid slot.
        deleteButton.setVisibility(enteredPins.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void clearPin() {
        // The stored digits and the bubbles are reset together. Each state change in this class
        // calls this method, so the two stay in agreement.
        enteredPins.clear();
        bubblesView.clearBubbles();

        updateDeleteButtonVisibility();
    }

    private void updateTitleAndTerms() {
        // The description is hidden first; only the red title modes show it again.
        titleDescription.setVisibility(INVISIBLE);

        // state must already be set, since a switch on null throws NullPointerException. The inner
        // switch likewise needs enterPinMode to be set before VERIFY.
        switch (state) {
            case SETUP:
                TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18);
                title.setText(R.string.privatra_sdk_ui_numberpad_setup_pin);
                termsText.setMovementMethod(LinkMovementMethod.getInstance());
                BCUtilText.setTextViewHTML(termsText, context.getText(R.string.privatra_sdk_ui_numberpad_terms_post_setup), new BCUtilText.BCTextLinkClickListener() {
                    @Override
                    public void onTextLinkClicked(View view, String text) {
                        if (callback != null) {
                            callback.onShowTermsClicked();
                        }
                    }
                });
                break;

            case CONFIRM:
                TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18);
                title.setText(R.string.privatra_sdk_ui_numberpad_confirm_pin);
                termsText.setMovementMethod(LinkMovementMethod.getInstance());
                BCUtilText.setTextViewHTML(termsText, context.getText(R.string.privatra_sdk_ui_numberpad_terms_post_setup), new BCUtilText.BCTextLinkClickListener() {
                    @Override
                    public void onTextLinkClicked(View view, String text) {
                        if (callback != null) {
                            callback.onShowTermsClicked();
                        }
                    }
                });
                break;

            case VERIFY:
                // In VERIFY the terms link is set up the same way as in the other steps, and the
                // title comes from enterPinMode instead of state.
                termsText.setMovementMethod(LinkMovementMethod.getInstance());
                BCUtilText.setTextViewHTML(termsText, context.getText(R.string.privatra_sdk_ui_numberpad_terms_post_setup), new BCUtilText.BCTextLinkClickListener() {
                    @Override
                    public void onTextLinkClicked(View view, String text) {
                        if (callback != null) {
                            callback.onShowTermsClicked();
                        }
                    }
                });

                switch (enterPinMode) {
                    case ENTER_PIN_MODE_OLD:
                        TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18);
                        title.setText(R.string.privatra_sdk_ui_numberpad_enter_pin_old);
                        break;

                    case ENTER_PIN_MODE_CURRENT:
                        TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18);
                        title.setText(R.string.privatra_sdk_ui_numberpad_enter_pin_current);
                        break;

                    // The red modes share the red style and show the description line.
                    case ENTER_PIN_MODE_WRONG:
                        TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18_Red);
                        title.setText(R.string.privatra_sdk_ui_numberpad_enter_pin_wrong);
                        titleDescription.setVisibility(View.VISIBLE);
                        break;

                    case ENTER_PIN_MODE_WRONG_LAST_TRY:
                        TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18_Red);
                        title.setText(R.string.privatra_sdk_ui_numberpad_enter_pin_wrong_last_try);
                        titleDescription.setVisibility(View.VISIBLE);
                        break;

                    case ENTER_PIN_MODE_BARCODE_EXPIRED:
                        TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Privatra_SDK_UI_Medium_18_Red);
                        title.setText(R.string.privatra_sdk_ui_numberpad_enter_pin_barcode_expired);
                        titleDescription.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}

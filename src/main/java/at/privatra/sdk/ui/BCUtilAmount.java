/*
 * Formats amounts as a currency string from resources followed by a grouped number with two
 * decimals, and shrinks the decimal part for display. The int and String overloads all end in the
 * float overload, which uses the default locale's separators. formatRounded uses DecimalFormat
 * with half-up rounding instead. Small display helpers for dp conversion and screen height sit
 * alongside.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Helper class for handling and converting amount strings
 */
public class BCUtilAmount {

    public static String format(Context context, int amount, boolean isCent) {
        if (isCent) {
            // Cents: 1234 becomes 12.34 before formatting.
            return format(context, (float) amount / 100);
        }
        return format(context, amount);
    }

    public static Spannable formatToSpan(String amount) {
        Spannable spanRange = new SpannableString(amount);
        // The last separator, comma or dot, is the decimal one. Only the part after it is shrunk
        // to half size, so "€ 12,34" shrinks "34".
        if (amount.lastIndexOf(",") > amount.lastIndexOf(".")) {
            spanRange.setSpan(new AntiRelativeSizeSpan(0.50f), (amount.lastIndexOf(",") + 1), spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (amount.contains(".")) {
            spanRange.setSpan(new AntiRelativeSizeSpan(0.50f), (amount.lastIndexOf(".") + 1), spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // With no comma or dot in the string, neither branch runs and the text comes back
        // unstyled.
        return spanRange;
    }

    public static String format(Context context, String amount, boolean isDecimal) {
        if (!isDecimal) {
            try {
                return format(context, Integer.parseInt(amount));
            } catch (NumberFormatException ignored) {
            }
        } else {
            try {
                // Either separator is accepted as the decimal point, so "12,5" parses as 12.5. A
                // string with both, such as "1.234,5", fails to parse.
                return format(context, Float.parseFloat(amount.replace(',', '.')));
            } catch (NumberFormatException ignored) {
            }
        }
        // Any unparseable input, including an empty string, is shown as zero.
        return format(context, 0f);
    }

    public static String format(Context context, float amount) {
        String euroChar = context.getResources().getString(R.string.privatra_sdk_ui_payment_euro);
        // %,.2f groups thousands and rounds to two places using the default locale's symbols:
        // 1234.5 gives 1,234.50 in an English locale and 1.234,50 in a German one.
        return euroChar + " " + String.format(Locale.getDefault(), "%,.2f", amount);
    }

    public static String formatRounded(Context context, double amount) {
        String euroChar = context.getResources().getString(R.string.privatra_sdk_ui_payment_euro);
        return euroChar + " " + formatWithDecimals(amount, 2);
    }

    private static String formatWithDecimals(double amount, int decimals) {
        StringBuilder builder = new StringBuilder();
        builder.append(",##0.");

        for (int i = 0; i < 2; i++) {
            builder.append("0");
        }

        // The pattern ",##0.00" gives grouping, at least one integer digit and exactly two
        // decimals, so 0.5 gives 0.50.
        DecimalFormat format = new DecimalFormat(builder.toString());
        // HALF_UP rounds a tie away from zero instead of using DecimalFormat's default half-even.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount);
    }

    public static int dpToPixels(final int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncates instead of rounding: 10 dp at density 2.625 gives 26 px.
        return (int) (dp * density);
    }

    public static int getDisplayHeight() {
        // Reads the system display metrics, so the result does not depend on any Context.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    // Shrinks the text and shifts its baseline up by the height it loses
    public static class AntiRelativeSizeSpan extends MetricAffectingSpan {
        private final float sizeFactor;

        public AntiRelativeSizeSpan(float sizeFactor) {
            this.sizeFactor = sizeFactor;
        }

        public float getSizeChange() {
            return sizeFactor;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            adjustPaint(textPaint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            adjustPaint(paint);
        }

        private void adjustPaint(TextPaint paint) {
            Rect originalTextSize = new Rect();
            paint.getTextBounds("1A", 0, "1A".length(), originalTextSize);
            // Starts with minus the full-size height of the sample text "1A"; a height of 40 px
            // gives -40.
            int shift = originalTextSize.top - originalTextSize.bottom;
            paint.setTextSize(paint.getTextSize() * sizeFactor);
            Rect adjustedTextSize = new Rect();
            paint.getTextBounds("1A", 0, "1A".length(), adjustedTextSize);
            // Adding the shrunk height, 20 px at factor 0.5, leaves -20, which is the height lost
            // as a negative number.
            shift += adjustedTextSize.bottom - adjustedTextSize.top;

            // A negative baseline shift draws the text higher, so the small decimals line up with
            // the top of the full-size digits. Measuring and drawing both run this, so layout and
            // rendering agree.
            paint.baselineShift += shift;
        }
    }
}

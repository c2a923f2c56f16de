/*
 * Computes relative luminance from a color's red, green and blue channels, from 0 for black to 1
 * for white; alpha is ignored.
 */
package dk.oblarel.privatra.util;

import android.graphics.Color;

public class BCColorUtil {

    public static float luminance(int color) {
        double r = Color.red(color) / 255.0;
        r = r < 0.03928 ? r / 12.92 : Math.pow(((r + 0.055) / 1.055), 2.4);

        double g = Color.green(color) / 255.0;
        g = g < 0.03928 ? g / 12.92 : Math.pow(((g + 0.055) / 1.055), 2.4);

        double b = Color.blue(color) / 255.0;
        b = b < 0.03928 ? b / 12.92 : Math.pow(((b + 0.055) / 1.055), 2.4);

        // For white each channel is 1.0, giving 0.2126 + 0.7152 + 0.0722 = 1.0.
        return (float) (0.2126 * r + 0.7152 * g + 0.0722 * b);
    }
}

/*
 * Maps state code 1 to "CONFIRMED" and 2 to "DECLINED". Any other code throws
 * NullPointerException.
 */
package at.privatra.sdk.token;

public final class ConfirmationStateNames {
    public static String confirmationStateName(int i) {
        if (i == 1) {
            return "CONFIRMED";
        }
        if (i == 2) {
            return "DECLINED";
        }
        throw null;
    }
}

/*
 * Maps state code 1 to "APPROVED" and 2 to "CANCELLED". Any other code throws
 * NullPointerException.
 */
package at.privatra.sdk.token;

public final class ApprovalStateNames {
    public static String approvalStateName(int i) {
        if (i == 1) {
            return "APPROVED";
        }
        if (i == 2) {
            return "CANCELLED";
        }
        throw null;
    }
}

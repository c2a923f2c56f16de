package at.privatra.sdk.token;

import unnamed.FingerprintAuthenticator;

public final class StringUtil {
    /**
     * Delegates to FingerprintAuthenticator.concat with the arguments in the same order.
     */
    public static String format(String str1, String str2, String str3) {
        return FingerprintAuthenticator.concat(str1, str2, str3);
    }
}

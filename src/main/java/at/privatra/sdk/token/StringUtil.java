package at.privatra.sdk.token;

public final class StringUtil {
    /**
     * Joins the three parts in order.
     */
    public static String format(String str1, String str2, String str3) {
        return str1 + str2 + str3;
    }
}

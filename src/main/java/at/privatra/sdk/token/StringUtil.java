package at.privatra.sdk.token;

public final class StringUtil {
    /**
     * Joins the three parts in order.
     */
    public static String format(String first, String second, String third) {
        return first + second + third;
    }
}

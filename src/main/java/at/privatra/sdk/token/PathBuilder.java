/*
 * Joins a prefix and an id by plain concatenation, adding no separator and no encoding.
 */
package at.privatra.sdk.token;

public final class PathBuilder {
    public static String buildPath(String prefix, String id) {
        return prefix + id;
    }
}

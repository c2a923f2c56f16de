/*
 * Returns first when non-null, else second; firstNonNull(null, "b") gives "b", and two nulls throw
 * NullPointerException.
 */
package app.messages;

public abstract class FirstNonNull {
    public static Object firstNonNull(Object first, Object second) {
        Object result;
        if (first != null) {
            result = first;
        } else if (second != null) {
            result = second;
        } else {
            throw new NullPointerException("Both parameters are null");
        }
        return result;
    }
}

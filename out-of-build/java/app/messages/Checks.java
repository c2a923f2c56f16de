/*
 * Static guard that throws a CheckFailedException built from the message s whenever flag is false.
 */
package app.messages;

import app.errors.CheckFailedException;

public abstract class Checks {
    public static void require(boolean flag, String s) throws CheckFailedException {
        if(!flag) {
            throw CheckFailedException.create(null, s);
        }
    }
}

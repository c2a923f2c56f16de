/*
 * Holds one shared key instance, created when this class initializes.
 */
package app.syroza;

import app.shared.SharedKey;

public abstract class KeyHolder {
    public static final SharedKey sharedInstance = new SharedKey();
}

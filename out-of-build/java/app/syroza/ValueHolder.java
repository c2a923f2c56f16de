/*
 * Holds one shared value instance, created when this class initializes.
 */
package app.syroza;

import app.shared.SharedValue;

public abstract class ValueHolder {
    public static final SharedValue sharedInstance = new SharedValue();
}

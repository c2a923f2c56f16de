/*
 * Holds one shared config instance, created when this class initializes.
 */
package app.syroza;

import app.shared.SharedConfig;

public abstract class ConfigHolder {
    public static final SharedConfig sharedInstance = new SharedConfig();
}

/*
 * Holds one shared service instance, created when this class initializes.
 */
package app.syroza;

import app.shared.SharedService;

public abstract class ServiceHolder {
    public static final SharedService sharedInstance = new SharedService();
}

/*
 * Holds Play services Feature descriptors, each a name with a version. Each is also wrapped in a
 * one-element array for calls taking Feature arrays.
 */
package app.features;

import com.google.android.gms.common.Feature;

public abstract class FeatureConstants {
	public static final Feature TELEMETRY_FEATURE = new Feature("CLIENT_TELEMETRY", 1L);
	public static final Feature[] TELEMETRY_FEATURES = {TELEMETRY_FEATURE};

	public static final Feature MODULE_INSTALL_FEATURE = new Feature("moduleinstall", 7L);
	public static final Feature[] MODULE_INSTALL_FEATURES = {MODULE_INSTALL_FEATURE};
}

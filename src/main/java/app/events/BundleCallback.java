/*
 * Callback handed a single Android Bundle, returning nothing.
 */
package app.events;

import android.os.Bundle;

public interface BundleCallback {
	void onBundle(Bundle bundle);
}

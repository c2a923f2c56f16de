/*
 * Callback handed a string tag and a Bundle of extras.
 */
package app.events;

import android.os.Bundle;

public interface EventCallback {
	void onEvent(String tag, Bundle extras);
}

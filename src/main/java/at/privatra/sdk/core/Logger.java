package at.privatra.sdk.core;

import android.util.Log;

/**
 * Writes to the Android log. Messages below the log level are dropped; the levels are those of
 * {@link Log} (3 = DEBUG, 6 = ERROR), so a level above 7 (as set for PRODUCTION) drops all.
 */
public class Logger {

	public int logLevel = Log.DEBUG;

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void d(String tag, String message) {
		if (logLevel <= Log.DEBUG) {
			Log.d(tag, String.valueOf(message));
		}
	}

	public void e(String tag, String message) {
		if (logLevel <= Log.ERROR) {
			Log.e(tag, String.valueOf(message));
		}
	}

	public void e(String tag, String message, Throwable throwable) {
		if (logLevel <= Log.ERROR) {
			Log.e(tag, String.valueOf(message), throwable);
		}
	}
}

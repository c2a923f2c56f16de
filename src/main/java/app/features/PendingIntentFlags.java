package app.features;

import android.app.PendingIntent;
import android.os.Build;

public abstract class PendingIntentFlags {
	// PendingIntent.FLAG_MUTABLE, only available from API 31 on
	public static final int PENDING_INTENT_MUTABLE_FLAG = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
}

/*
 * Opens the app's messaging preferences and, on API 29 or later, issues a proxy_retention request
 * only when the stored flag is missing or differs.
 */
package app.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;

public abstract class MessagingPreferences {

    public static SharedPreferences getPreferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("com.google.firebase.messaging", 0);
    }

    public static void setProxyRetention(Context context, x8.q messaging, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 29) {
            SharedPreferences preferences = getPreferences(context);
            // Only sent when nothing is stored yet or the stored value differs
            if (!preferences.contains("proxy_retention") || preferences.getBoolean("proxy_retention", false) != enabled) {
                v6.a_2 rpc = (v6.a_2) messaging.x;
                f8.p_2 task;
                // Below 241100000 no bundle is sent; a task carrying a SERVICE_NOT_AVAILABLE
                // IOException gets the same callback.
                if (rpc.c.a() >= 241100000) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("proxy_retention", enabled);
                    v6.j connection = v6.j.b(rpc.b);
                    int requestId;
                    synchronized (connection) {
                        // Post-increment under the connection lock hands this request the current
                        // counter and advances it, so concurrent callers here get distinct ids.
                        requestId = connection.b++;
                    }
                    task = connection.c(new v6.i_2(bundle, requestId, 4, 0));
                } else {
                    task = SocketOpenListener.d(new IOException("SERVICE_NOT_AVAILABLE"));
                }
                task.b(new androidx.arch.core.executor.a_2(2), new io.flutter.plugins.webviewflutter.h0_2(context, enabled));
            }
        }
    }
}

/*
 * Adds nothing; the constructor forwards binder, string and int to the superclass.
 */
package app.messages;

import android.os.IBinder;

public final class BinderClient extends com.google.android.gms.internal.measurement.x_2 {
    public BinderClient(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}

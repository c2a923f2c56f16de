/*
 * Mode 0 hands a Map.Entry's key and then its value to the context's f method, under l0_2.g and
 * l0_2.h. Every other mode throws ea.b.
 */
package app.messages;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements ea.d_2 {
    public final int mode;

    public MapEntryEncoder(int i) {
        this.mode = i;
    }

    @Override
    public final void a(Object obj, Object obj2) throws IOException {
        switch (this.mode) {
            case 0: {
                // Writes the entry's key and value as two fields
                Map.Entry entry = (Map.Entry) obj;
                ea.e encoderContext = (ea.e) obj2;
                // A non-Entry obj fails at the cast above before anything reaches the context.
                Object key = entry.getKey();
                encoderContext.f(l0_2.g, key);
                encoderContext.f(l0_2.h, entry.getValue());
                return;
            }
            default:
                // obj.getClass() runs before the throw, so a null obj ends in
                // NullPointerException. A String obj gives a message naming java.lang.String.
                throw new ea.b("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        }
    }
}

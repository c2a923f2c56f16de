/*
 * Computes once, when the class loads, the UTF-8 bytes of Build.FINGERPRINT followed by the device
 * serial. The serial is read reflectively from Build.SERIAL. A serial that is missing,
 * inaccessible or null is left out, and so is a null fingerprint.
 */
package at.privatra.sdk.token;

import android.os.Build;

import java.io.UnsupportedEncodingException;

public abstract class DeviceFingerprint {
    public static final byte[] deviceFingerprint;

    static {
        StringBuilder sb = new StringBuilder();
        String buildFingerprint = Build.FINGERPRINT;
        if (buildFingerprint != null) {
            sb.append(buildFingerprint);
        }
        String serial = null;
        try {
            serial = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception unused) {
        }
        if (serial != null) {
            sb.append(serial);
        }
        try {
            deviceFingerprint = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }
}

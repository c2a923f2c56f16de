package at.privatra.sdk.token;

import android.os.Build;

import java.io.UnsupportedEncodingException;

public abstract class DeviceFingerprint {
    /**
     * Build.FINGERPRINT followed directly by the serial, with no separator, encoded as UTF-8.
     * Either part is left out when null.
     */
    public static final byte[] deviceFingerprint;

    static {
        byte[] bArr;
        StringBuilder sb = new StringBuilder();
        String str = Build.FINGERPRINT;
        if (str != null) {
            sb.append(str);
        }
        String str2 = null;
        try {
            // The serial is read through reflection, and any failure leaves it out instead of
            // failing class initialisation.
            str2 = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception unused) {
        }
        if (str2 != null) {
            sb.append(str2);
        }
        try {
            bArr = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
        deviceFingerprint = bArr;
    }
}

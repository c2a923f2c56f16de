/*
 * Builds and takes apart the byte frames of the Bluetooth link. A message frame is STX, a one-byte
 * message id, a zero byte, the payload, two zero bytes and ETX, and the payload can be
 * DLE-escaped. encryptFrame wraps a whole frame as STX, escaped AesCrypto output and ETX.
 * decryptFrame reads a 16-byte IV from the front of its input, decrypts the rest and strips
 * trailing zero bytes. unescapeBytes reverses escapeBytes, and toHexString formats bytes as text.
 */
package at.privatra.sdk.bluetooth;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class BCBluetoothPayloadUtil {
    /**
     * Each id goes into the second byte of a frame built by buildFrame.
     */
    protected enum MessageID {
        CRYPTO_REQUEST((byte) 0x70),
        CRYPTO_RESPONSE((byte) 0x71),
        BARCODE_TRANSFER((byte) 0x72),
        VEND_RESPONSE((byte) 0x73),
        ERROR((byte) 0x74),
        DISCONNECT((byte) 0x65);

        private byte messageId;

        MessageID(byte messageId) {
            this.messageId = messageId;
        }

        protected final byte getMessageId() {
            return messageId;
        }

        /**
         * Unknown bytes return null, so callers must check for null.
         */
        protected static MessageID fromId(byte messageId) {
            for (MessageID id : values()) {
                if (id.getMessageId() == messageId) {
                    return id;
                }
            }
            return null;
        }
    }

    /**
     * With escape set the payload must be non-null, since escapeBytes reads its length; with
     * escape unset, a null payload gives a 6-byte frame.
     */
    protected static byte[] buildFrame(MessageID messageID, byte[] payload, boolean escape) {
        if (escape) {
            payload = escapeBytes(payload);
        }
        int payloadLength = (payload != null ? payload.length : 0);
        // For a 4-byte payload the frame has 10 bytes: STX at 0, id at 1, zero at 2, payload at 3
        // to 6, zeros at 7 and 8, ETX at 9.
        int frameLength = 1 + 1 + 1 + payloadLength + 1 + 1 + 1;

        byte[] frame = new byte[frameLength];
        frame[0] = 0x02;    // STX
        frame[1] = messageID.getMessageId();
        frame[2] = 0x00;

        frame[frameLength - 3] = 0x00;
        frame[frameLength - 2] = 0x00;
        frame[frameLength - 1] = 0x03;  // ETX

        if (payload != null) {
            System.arraycopy(payload, 0, frame, 3, payload.length);
        }
        return frame;
    }

    private static byte[] escapeBytes(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            byte current = bytes[i];
            // For example, {0x41, 0x03} becomes {0x41, 0x10, 0x03}, so an unprefixed STX or ETX
            // never appears inside the payload.
            if (current == 0x02 || current == 0x03 || current == 0x10) {    // STX, ETX or DLE
                out.write(0x10);    // DLE
            }
            out.write(current);
        }
        return out.toByteArray();
    }

    protected static byte[] unescapeBytes(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            byte current = bytes[i];
            // For example, {0x10, 0x10, 0x41} becomes {0x10, 0x41}; a lone DLE as the last byte is
            // dropped.
            if (current != 0x10) {
                out.write(current);
            } else if (i < bytes.length - 1) {
                // DLE escapes the byte after it, whatever that byte is
                out.write(bytes[++i]);
            }
        }
        return out.toByteArray();
    }

    protected static byte[] encryptFrame(byte[] frame, byte[] key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);    // STX

        byte[] encrypted = AesCrypto.encrypt(frame, key);
        // The ciphertext can hold any byte value, so it is escaped to keep the outer STX and ETX
        // the only unprefixed framing bytes.
        encrypted = escapeBytes(encrypted);
        out.write(encrypted, 0, encrypted.length);

        out.write(0x03);    // ETX
        return out.toByteArray();
    }

    protected static byte[] decryptFrame(byte[] frame, byte[] key) {
        // the first 16 bytes hold the IV
        byte[] iv = new byte[16];
        // The first 16 bytes are used as the IV as they are, so STX, ETX and escaping must be
        // removed before this call; input shorter than 16 bytes returns an empty array.
        if (frame == null || frame.length < iv.length) {
            return new byte[0];
        }
        System.arraycopy(frame, 0, iv, 0, iv.length);

        byte[] decrypt = new byte[frame.length - 16];
        System.arraycopy(frame, 16, decrypt, 0, frame.length - 16);
        decrypt = AesCrypto.decrypt(decrypt, key, iv);

        // Trailing zero bytes are removed, so data that itself ends in zero bytes comes back
        // shorter.
        return trimTrailingZeros(decrypt);
    }

    protected static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (byte b : bytes) {
            // %02x prints a byte as two hex digits, so {0x0A, (byte) 0xFF} gives "[0a ff ]", with
            // a space after each byte.
            sb.append(String.format("%02x ", b));
        }
        sb.append("]");
        return sb.toString();
    }

    private static byte[] trimTrailingZeros(byte[] bytes) {
        int i = bytes.length - 1;
        // Walks back from the end past zero bytes: {0x41, 0, 0} keeps 1 byte, and an all-zero
        // array gives an empty one.
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }
        return Arrays.copyOf(bytes, i + 1);
    }
}

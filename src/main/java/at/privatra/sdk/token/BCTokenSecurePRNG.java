/*
 * Supplies random bytes through a SecureRandomSpi that reads /dev/urandom in DEV_URANDOM mode and
 * otherwise, or after a failed read, fills the buffer from a new platform SecureRandom. Seeds
 * passed in are ignored, and seeds asked for come from the same source as ordinary bytes.
 */
package at.privatra.sdk.token;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Random bytes for keys, IVs and salts.
 */
public final class BCTokenSecurePRNG {

    private BCTokenSecurePRNG() {
    }

    /**
     * Reads /dev/urandom directly in {@link BCRandomMode#DEV_URANDOM}; otherwise (and when the
     * device has none) the platform's SecureRandom.
     */
    public static final class LinuxPRNGSecureRandom extends SecureRandomSpi {

        public final BCRandomMode randomMode;

        public LinuxPRNGSecureRandom(BCRandomMode randomMode) {
            this.randomMode = randomMode;
        }

        @Override
        public void engineSetSeed(byte[] seed) {
        }

        @Override
        public void engineNextBytes(byte[] bytes) {
            if (randomMode == BCRandomMode.DEV_URANDOM) {
                try (FileInputStream in = new FileInputStream("/dev/urandom")) {
                    int off = 0;
                    // read may return fewer bytes than asked, so the loop continues until the
                    // array is full; a negative count means end of stream.
                    while (off < bytes.length) {
                        int n = in.read(bytes, off, bytes.length - off);
                        if (n < 0) {
                            throw new IOException("EOF");
                        }
                        off += n;
                    }
                    return;
                } catch (IOException e) {
                    // End of stream and other read errors are logged and fall through, and the
                    // fallback then overwrites every byte, including any already read.
                    BCLog.e("BCTokenSecurePRNG", "Failed to read /dev/urandom.");
                }
            }
            new SecureRandom().nextBytes(bytes);
        }

        @Override
        public byte[] engineGenerateSeed(int numBytes) {
            // For numBytes 16 this returns 16 bytes from engineNextBytes, so seeds follow the same
            // mode.
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}

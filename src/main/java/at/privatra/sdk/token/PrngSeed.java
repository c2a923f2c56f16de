package at.privatra.sdk.token;

/**
 * Device-specific seed material for the PRNG (the device fingerprint).
 */
public final class PrngSeed {

    public static final byte[] SEED = DeviceFingerprint.deviceFingerprint;

    private PrngSeed() {
    }
}

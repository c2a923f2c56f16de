package at.privatra.sdk.token;

/**
 * Source of the SDK's random bytes: the platform SecureRandom or /dev/urandom read directly.
 */
public enum BCRandomMode {
    SECURE_RANDOM, DEV_URANDOM
}

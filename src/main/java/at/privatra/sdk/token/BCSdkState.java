package at.privatra.sdk.token;

/**
 * Registration state of the SDK, stored by name.
 */
public enum BCSdkState {
    SDK_NEW, SDK_REGISTERED
}

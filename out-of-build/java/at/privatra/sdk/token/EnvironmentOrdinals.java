/*
 * Gives each BCTokenManager.Environment constant a fixed case label: SANDBOX 1, STAGING 2 and
 * PRODUCTION 3. Ordinals that get no entry keep the value 0.
 */
package at.privatra.sdk.token;

/**
 * Switch map from {@link BCTokenManager.Environment} constants to case labels.
 */
public abstract class EnvironmentOrdinals {
    public static final int[] $SwitchMap$at$privatra$sdk$token$BCTokenManager$Environment = new int[BCTokenManager.Environment.values().length];

    static {
        // A NoSuchFieldError means that constant is absent at run time. Its slot stays 0, and the
        // other entries are still filled.
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenManager$Environment[BCTokenManager.Environment.SANDBOX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenManager$Environment[BCTokenManager.Environment.STAGING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenManager$Environment[BCTokenManager.Environment.PRODUCTION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}

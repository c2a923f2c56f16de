package at.privatra.sdk.token;

/**
 * How the SDK was last unlocked; sent as "pin_entry_mode" with the next wallet request.
 */
public enum BCUnlockType {
    BCUnlockTypeUnknown(null), BCUnlockTypeTouchId("touch_id"), BCUnlockTypePin4("pin4"), BCUnlockTypePin6("pin6"),
    BCUnlockTypePin8("pin8");

    private final String unlockTypeName;

    BCUnlockType(String unlockTypeName) {
        this.unlockTypeName = unlockTypeName;
    }

    public String getUnlockTypeName() {
        return unlockTypeName;
    }
}

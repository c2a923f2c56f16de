package at.privatra.sdk.token;

/**
 * The app's answer to a notification, posted as "ack".
 */
public enum BCAcknowledgeType {
    OK("ok"), CANCEL("cancel");

    private final String value;

    BCAcknowledgeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

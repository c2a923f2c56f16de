package at.privatra.sdk.ui;

/**
 * Fixed proportions of the wallet widgets.
 */
public final class BCWidgetDimensions {

    /**
     * Height over width of card images (the ID-1 card format, 53.98 mm by 85.6 mm).
     */
    public static final float IMAGE_ASPECT_RATIO = 53.98f / 85.6f;

    private BCWidgetDimensions() {
    }
}

/*
 * Holds the title, subtitle, description and negative button label of a biometric prompt; each is
 * fixed in the constructor and exposed both as a public final field and through a getter. Nothing
 * is checked, so any text may be null.
 */
package at.privatra.sdk.token;

/**
 * Texts of the biometric prompt.
 */
public class BCBiometricPromptInfo {

    public final String title;
    public final String subTitle;
    public final String description;
    public final String negativeButtonText;

    public BCBiometricPromptInfo(String title, String subTitle, String description, String negativeButtonText) {
        this.title = title;
        this.subTitle = subTitle;
        this.description = description;
        this.negativeButtonText = negativeButtonText;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }
}

package at.privatra.sdk.token;

/**
 * Language sent to the server (X-Language header, socket locale).
 */
public enum BCLanguage {
    DE, EN
}

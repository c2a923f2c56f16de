package at.privatra.sdk.token;

/**
 * The app's own legal terms, used instead of stored ones when set.
 */
public interface BCCustomLegalProvider {

    BCLegal getLegal();
}

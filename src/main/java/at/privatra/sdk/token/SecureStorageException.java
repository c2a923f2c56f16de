/*
 * Checked exception that EncryptedPreferenceStore throws for storage and crypto failures, with or
 * without the underlying cause.
 */
package at.privatra.sdk.token;

public final class SecureStorageException extends Exception {

  public SecureStorageException(final String message) {
    super(message);
  }

  public SecureStorageException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}

package at.privatra.sdk.token;

import java.util.List;

/**
 * Ignores the loaded profile list and forwards the session's portal URL; the callback must be
 * non-null, as it is not checked.
 */
public final class TokenIdForwardCallback implements BCTokenManager.BCTokenResultCallback<List<BCCard>> {

  public final TokenManagerCore tokenManager;
  public final BCTokenManager.BCTokenResultCallback<String> callback;

  public TokenIdForwardCallback(final TokenManagerCore tokenManager, final BCTokenManager.BCTokenResultCallback<String> callback) {
    this.tokenManager = tokenManager;
    this.callback = callback;
  }

  @Override
  public void onResult(final List<BCCard> tokenProfiles) {
    String profileId = tokenManager.session.getPortalUrl();
    callback.onResult(profileId);
  }

  @Override
  public void onError(BCTokenException e) {
    callback.onError(e);
  }
}

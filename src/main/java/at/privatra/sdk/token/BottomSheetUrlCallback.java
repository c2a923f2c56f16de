/*
 * Adapts a card-list callback to a string callback. Errors pass straight to the delegate, while a
 * successful card list is ignored and the bottom-sheet web view URL is handed on instead.
 */
package at.privatra.sdk.token;

import java.util.List;

public final class BottomSheetUrlCallback implements BCTokenManager.BCTokenResultCallback<List<BCCard>> {
    public final BCTokenManager.BCTokenResultCallback<String> delegate;
    public final TokenManagerCore owner;

    public BottomSheetUrlCallback(TokenManagerCore tokenManagerCore, BCTokenManager.BCTokenResultCallback<String> bCTokenResultCallback) {
        this.owner = tokenManagerCore;
        this.delegate = bCTokenResultCallback;
    }

    @Override
    public final void onError(BCTokenException bCTokenException) {
        this.delegate.onError(bCTokenException);
    }

    @Override
    public final void onResult(List<BCCard> list) {
        TokenSession session = this.owner.session;
        // The URL is cached on the owner's session and read from storage only while that cache is
        // null, so the value passed on can still be null.
        if (session.webViewUrl == null) {
            session.webViewUrl = session.storage.storage.getString(" KEY_BOTTOM_SHEET_WEB_VIEW_URL", null);
        }
        String bottomSheetWebViewUrl = session.webViewUrl;
        this.delegate.onResult(bottomSheetWebViewUrl);
    }
}

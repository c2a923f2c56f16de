package at.privatra.sdk.ui;

import at.privatra.sdk.token.BCAcknowledgeType;
import at.privatra.sdk.token.BCBarcode;
import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCLoyaltyNotification;
import at.privatra.sdk.token.BCPortalDeepLink;
import at.privatra.sdk.token.BCRetailer;
import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.token.BCTokenManager.BCTokenApproveResultCallback;
import at.privatra.sdk.token.BCTokenManager.BCTokenLoyalityCallback;
import at.privatra.sdk.token.BCTokenManager.BCTokenPaymentCallback;
import at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback;
import at.privatra.sdk.token.BCTokenQRCodeResponse;

import java.util.List;

/**
 * Helper to simplify the access of the {@link BCTokenManager}.
 */
public class BCUtilTokenHandler {

    /**
     * Shared instance, created on the first getInstance() call and never cleared by this class.
     */
    private static BCUtilTokenHandler instance = null;

    public static final String URLSCHEME_ACTION_PRIVATRA_BACK_TO_APP_CLICKED = "privatraBackToAppClicked";

    /**
     * Resolved lazily by getTokenManager() and stays null for as long as
     * BCTokenManager.Instance.get() throws.
     */
    private BCTokenManager tokenManager;

    /**
     * Static getter to make this class a singleton
     *
     * @return an existing BCUtilTokenHandler
     */
    public static BCUtilTokenHandler getInstance() {

        if (instance == null) {
            instance = new BCUtilTokenHandler();
        }

        return instance;
    }

    /**
     * Internal getter to access the {@link BCTokenManager}
     *
     * @return an existing {@link BCTokenManager}
     */
    private BCTokenManager getTokenManager() {

        // A failed lookup is only printed and null is returned. Because the field stays null, the
        // next call tries the lookup again.
        if (tokenManager == null) {
            try {
                tokenManager = BCTokenManager.Instance.get();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        return tokenManager;
    }

    /**
     * delegates the {@link BCTokenManager#isUnlocked()} call to the {@link BCTokenManager}
     *
     * @return true if unlocked
     */
    protected boolean isUnlocked() {
        return getTokenManager().isUnlocked();
    }

    /**
     * delegates the {@link BCTokenManager#getCardDetail(String, BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param cardId id identifying the card
     * @param callback callback either with result or error
     * @return BCCard
     * @see BCTokenManager#getCardDetail(String, BCTokenResultCallback)
     */
    public BCCard getCardDetail(String cardId, BCTokenResultCallback<BCCard> callback) {
        // The wrapper forwards the result and the error unchanged. Errors thrown synchronously go
        // to the same callback, so callers handle one error path.
        try {
            return getTokenManager().getCardDetail(cardId, new BCTokenResultCallback<BCCard>() {
                @Override
                public void onResult(BCCard bcCard) {
                    callback.onResult(bcCard);
                }

                @Override
                public void onError(BCTokenException error) {
                    callback.onError(error);
                }
            });
        } catch (BCTokenException ex) {
            callback.onError(ex);
        }

        // Reached only when the manager threw; the error has then already gone to the callback.
        return null;
    }

    /**
     * delegates the {@link BCTokenManager#getCards(BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param callback callback either with result or error
     * @return List of tokens
     */
    public List<BCCard> getCards(BCTokenResultCallback<List<BCCard>> callback) {
        try {
            return getTokenManager().getCards(new BCTokenResultCallback<List<BCCard>>() {
                @Override
                public void onResult(List<BCCard> bcCards) {
                    callback.onResult(bcCards);
                }

                @Override
                public void onError(BCTokenException error) {
                    callback.onError(error);
                }
            });
        } catch (BCTokenException ex) {
            callback.onError(ex);
        }
        // Reached only when the manager threw; the error has then already gone to the callback.
        return null;
    }

    /**
     * delegates the {@link BCTokenManager#getPortalUrl(BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param callback callback either with result or error
     */
    public void requestPortalUrl(BCTokenResultCallback<String> callback) {
        try {
            // The caller's callback is handed over directly, without a wrapper.
            getTokenManager().getPortalUrl(callback);
        } catch (BCTokenException ex) {
            callback.onError(ex);
        }
    }

    /**
     * delegates the {@link BCTokenManager#getNewCardUrl(BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param callback callback either with result or error
     */
    public void requestNewCardUrl(BCTokenResultCallback<String> callback) {
        try {
            getTokenManager().getNewCardUrl(callback);
        } catch (BCTokenException ex) {
            callback.onError(ex);
        }
    }

    /**
     * delegates the {@link BCTokenManager#requestPortalUrlForCard(String, String, BCPortalDeepLink, BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param partnerId wallet id of the retailer
     * @param cardId    id of the card
     * @param callback  callback either with result or error
     * @param link deep link data, an error is reported if missing
     */
    public void requestPortalUrlForCard(String partnerId, String cardId, BCPortalDeepLink link, BCTokenResultCallback<String> callback) {
        // A missing link is reported through the callback, and the manager is not called.
        if (link != null) {
            try {
                getTokenManager().requestPortalUrlForCard(partnerId, cardId, link, new BCTokenResultCallback<String>() {
                    @Override
                    public void onResult(String token) {
                        callback.onResult(token);
                    }

                    @Override
                    public void onError(BCTokenException ex) {
                        callback.onError(ex);
                    }
                });
            } catch (BCTokenException ex) {
                callback.onError(ex);
            }
        } else {
            callback.onError(new BCTokenException("No deeplink url"));
        }
    }

    /**
     * delegates the {@link BCTokenManager#requestBarcodeForCard(String, BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param cardId id of the card
     * @param callback callback either with result or error
     * @return the value returned by the {@link BCTokenManager}
     * @see BCTokenManager#requestBarcodeForCard(String, BCTokenResultCallback)
     */
    public String requestBarcodeForCard(String cardId, BCTokenResultCallback<BCBarcode> callback) {
        try {
            return getTokenManager().requestBarcodeForCard(cardId, new BCTokenResultCallback<BCBarcode>() {
                @Override
                public void onResult(BCBarcode bcBarcode) {
                    callback.onResult(bcBarcode);
                }

                @Override
                public void onError(BCTokenException error) {
                    callback.onError(error);
                }
            });
        } catch (BCTokenException ex) {
            callback.onError(ex);
        }

        // Reached only when the manager threw; the error has then already gone to the callback.
        return null;
    }

    /**
     * delegates the {@link BCTokenManager#removeCard(String, BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param tokenId id to be removed
     * @param callback callback either with result or error
     * @see BCTokenManager#removeCard(String, BCTokenResultCallback)
     */
    public void removeCard(String tokenId, BCTokenResultCallback<Boolean> callback) {
        try {
            getTokenManager().removeCard(tokenId, callback);
        } catch (BCTokenException ex) {
            callback.onError(ex);
        }
    }

    /**
     * delegates the {@link BCTokenManager#setLoyalityCallback(BCTokenLoyalityCallback)} call to the {@link BCTokenManager}
     *
     * @param loyaltyCallback callback either with result or error
     * @see BCTokenManager#setLoyalityCallback(BCTokenLoyalityCallback)
     */
    public void setBCTokenLoyaltyCallback(BCTokenLoyalityCallback loyaltyCallback) {
        // There is no try block because the manager setter declares no BCTokenException.
        getTokenManager().setLoyalityCallback(loyaltyCallback);
    }

    /**
     * delegates the {@link BCTokenManager#setPaymentCallback(BCTokenPaymentCallback)} call to the {@link BCTokenManager}
     *
     * @param paymentCallback callback either with result or error
     * @see BCTokenManager#setPaymentCallback(BCTokenPaymentCallback)
     */
    public void setBCTokenPaymentCallback(BCTokenPaymentCallback paymentCallback) {
        getTokenManager().setPaymentCallback(paymentCallback);
    }

    /**
     * delegates the {@link BCTokenManager#acknowledgeNotification(long, BCAcknowledgeType, BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param notificationId the notification that should be acknowledged
     * @param state type of the acknowledgement
     * @see BCTokenManager#acknowledgeNotification(long, BCAcknowledgeType, BCTokenResultCallback)
     */
    public void acknowledgeNotification(long notificationId, BCAcknowledgeType state) {
        try {
            // No callback is passed, so the outcome is not observed here, and synchronous failures
            // are dropped.
            getTokenManager().acknowledgeNotification(notificationId, state, null);
        } catch (BCTokenException ex) {
            // errors are ignored
        }
    }

    /**
     * delegates the {@link BCTokenManager#approvePayment(String, String, BCTokenApproveResultCallback)} call to the {@link BCTokenManager}
     *
     * @param paymentId the payment ID
     * @param bytes the signature/token
     * @throws BCTokenException in case of precondition failures
     * @see BCTokenManager#approvePayment(String, String, BCTokenApproveResultCallback)
     */
    public void approvePayment(String paymentId, String bytes, BCTokenApproveResultCallback callback) throws BCTokenException {
        // Unlike the callback-based methods above, a BCTokenException propagates to the caller.
        getTokenManager().approvePayment(paymentId, bytes, callback);
    }

    /**
     * Overload with a numeric id and a pin count. It passes no callback, and synchronous failures
     * are thrown to the caller.
     */
    public void approvePayment(long paymentId, String bytes, int pinCount) throws BCTokenException {
        getTokenManager().approvePayment(paymentId, bytes, pinCount, null);
    }

    /**
     * delegates the {@link BCTokenManager#cancelPayment(long, String, BCTokenResultCallback)} call to the {@link BCTokenManager}
     *
     * @param paymentId the payment ID
     * @see BCTokenManager#cancelPayment(long, String, BCTokenResultCallback)
     */
    public void cancelPayment(long paymentId, String reason) throws BCTokenException {
        // It passes no callback, and synchronous failures are thrown to the caller.
        getTokenManager().cancelPayment(paymentId, reason, null);
    }

    /**
     * delegates the {@link BCTokenManager#getValidatedLoyaltyNotification()} call to the {@link BCTokenManager}
     *
     * @see BCTokenManager#getValidatedLoyaltyNotification()
     */
    public BCLoyaltyNotification getValidatedLoyaltyNotification() {
        return getTokenManager().getValidatedLoyaltyNotification();
    }

    /**
     * delegates the {@link BCTokenManager#clearLoyaltyNotification()} call to the {@link BCTokenManager}
     *
     * @see BCTokenManager#clearLoyaltyNotification()
     */
    public void clearLoyaltyNotification() {
        getTokenManager().clearLoyaltyNotification();
    }

    /**
     * delegates the {@link BCTokenManager#setCardIndex(int)} call to the {@link BCTokenManager}
     *
     * @param index index is the position in the internal card holder
     * @see BCTokenManager#setCardIndex(int)
     */
    public void setCardIndex(int index) {
        getTokenManager().setCardIndex(index);
    }

    /**
     * delegates the {@link BCTokenManager#getLastCardIndex()} call to the {@link BCTokenManager}
     *
     * @return int lastCardIndex
     * @see BCTokenManager#getLastCardIndex()
     */
    public int getLastCardIndex() {
        return getTokenManager().getLastCardIndex();
    }

    /**
     * delegates the {@link BCTokenManager#getRetailerDetail(String, BCTokenResultCallback)} call to the {@link BCTokenManager}
     * @param partnerId wallet id
     * @param callback callback containing the retailer detail or error
     * @see BCTokenManager#getRetailerDetail(String, BCTokenResultCallback)
     */
    protected void getRetailerDetail(String partnerId, BCTokenResultCallback<BCRetailer> callback) {
        try {
            getTokenManager().getRetailerDetail(partnerId, callback);
        } catch (BCTokenException ex) {
            // A null callback only skips error reporting here; it is still handed to the manager.
            if (callback != null) {
                callback.onError(ex);
            }
        }
    }

    /**
     * delegates the {@link BCTokenManager#postQRCode(String, String, BCTokenResultCallback)} call to the {@link BCTokenManager}
     * @param partnerId wallet id
     * @param cardId card id
     * @param callback callback containing the qr code response detail or error
     * @see BCTokenManager#postQRCode(String, String, BCTokenResultCallback)
     */
    public void postQRCode(String partnerId, String cardId, BCTokenResultCallback<BCTokenQRCodeResponse> callback) {
        try {
            getTokenManager().postQRCode(partnerId, cardId, callback);
        } catch (BCTokenException ex) {
            if (callback != null) {
                callback.onError(ex);
            }
        }
    }

    /**
     * delegates the {@link BCTokenManager#getBottomSheetWebViewUrl(BCTokenResultCallback)} call to the {@link BCTokenManager}
     * @param callback callback containing the bottom sheet url or error
     * @see BCTokenManager#getBottomSheetWebViewUrl(BCTokenResultCallback)
     */
    public void requestBottomSheetWebViewUrl(BCTokenResultCallback<String> callback) {
        try {
            getTokenManager().getBottomSheetWebViewUrl(callback);
        } catch (BCTokenException ex) {
            if (callback != null) {
                callback.onError(ex);
            }
        }
    }
}

/*
 * Feeds a view pager with one card fragment per BCCardImpl, and keeps a null placeholder page as
 * the last entry after the real cards. Card lists from outside arrive through addCards or
 * updateCards. These insert before the placeholder, start barcode requests and post
 * notifyDataSetChanged on the handler. notifyAllBarcodeChanged holds that refresh back until every
 * card reports its barcode. As the payment callback of the shared token handler, the adapter maps
 * a token id to its page index and forwards payment events to that page's registered fragment and
 * to the BCPaymentRequestListener.
 */
package at.privatra.sdk.ui;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCCardState;
import at.privatra.sdk.token.BCMerchantTokenMessage;
import at.privatra.sdk.token.BCNotificationType;
import at.privatra.sdk.token.BCTokenManager;
import at.privatra.sdk.token.BCTransactionType;

import java.util.ArrayList;
import java.util.List;

public class BCCardFragmentPagerAdapter extends BCFragmentPagerBase<BCFragmentCard> implements BCTokenManager.BCTokenPaymentCallback, BCCardImpl.BCBarcodeChangeListener {

    /**
     * Real cards followed by one trailing null placeholder; an index in this list equals the pager
     * position.
     */
    private List<BCCardImpl> cards;

    /**
     * Used to post data-set refreshes. It may be null from the constructor; updateCards then
     * creates one on first use.
     */
    private Handler handler;
    private BCFragmentCard.BCCardMenuClickListener menuClickListener;
    private BCPaymentRequestListener paymentRequestListener;
    private BCFragmentCard.BCPaymentResultListener paymentResultListener;
    private BCCardFragmentPagerAdapter.BCNotificationListener notificationListener;
    private BCFragmentCard.BCCrashReportListener crashReportListener;
    private BCFragmentCard.BCBarcodeExpiredListener barcodeExpiredListener;
    private BCFragmentCard.BCCardInternalListener cardInternalListener;

    public BCCardFragmentPagerAdapter(FragmentManager fm, Handler handler, BCFragmentCard.BCCardMenuClickListener menuClickListener, BCPaymentRequestListener paymentRequestListener, BCFragmentCard.BCPaymentResultListener paymentResultListener) {
        this(fm, handler, menuClickListener, paymentRequestListener, paymentResultListener, null, null, null, null);
    }

    public BCCardFragmentPagerAdapter(FragmentManager fm, Handler handler, BCFragmentCard.BCCardMenuClickListener menuClickListener, BCPaymentRequestListener paymentRequestListener, BCFragmentCard.BCPaymentResultListener paymentResultListener, BCCardFragmentPagerAdapter.BCNotificationListener notificationListener, BCFragmentCard.BCCrashReportListener crashReportListener, BCFragmentCard.BCBarcodeExpiredListener barcodeExpiredListener, BCFragmentCard.BCCardInternalListener cardInternalListener) {
        super(fm);
        this.handler = handler;
        this.menuClickListener = menuClickListener;
        this.paymentRequestListener = paymentRequestListener;
        this.paymentResultListener = paymentResultListener;
        this.notificationListener = notificationListener;
        this.crashReportListener = crashReportListener;
        this.barcodeExpiredListener = barcodeExpiredListener;
        this.cardInternalListener = cardInternalListener;
        cards = new ArrayList<>();
        // Registers the adapter so token payment events reach onPaymentDidSucceed and the other
        // callbacks below.
        BCUtilTokenHandler.getInstance().setBCTokenPaymentCallback(this);
        // The placeholder must exist before any addCard call, because addCard inserts at size
        // minus one.
        addPlaceholderCard();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // At the placeholder position getCardImpl returns null, so that page's fragment is built
        // without a card.
        return BCFragmentCard.newInstance(getCardImpl(position), menuClickListener, paymentResultListener, notificationListener, crashReportListener, barcodeExpiredListener, cardInternalListener);
    }

    /**
     * A position out of range falls back to the first entry instead of failing; null comes back
     * only for an empty list. Example: with [A, B, null], position 5 returns A and position 2
     * returns the placeholder's null.
     */
    public BCCardImpl getCardImpl(int position) {
        if (cards != null && !cards.isEmpty()) {
            if (position >= 0 && position < cards.size()) {
                return cards.get(position);
            }
            return cards.get(0);
        }
        return null;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    /**
     * Skips the placeholder, so the result has one element fewer than getCount.
     */
    protected List<BCCard> getCards() {
        List<BCCard> result = new ArrayList<>();
        for (BCCardImpl cardImpl : cards) {
            if (cardImpl != null) {
                result.add(cardImpl.getBCCard());
            }
        }
        return result;
    }

    private BCCard getCard(int position) {
        BCCardImpl cardImpl = cards.get(position);
        return cardImpl != null ? cardImpl.getBCCard() : null;
    }

    public boolean hasCards() {
        return cards != null;
    }

    /**
     * Keeps only non-null entries whose card reports isActive, so the placeholder never appears.
     */
    public List<BCCardImpl> getActiveCardList(){
        List<BCCardImpl> result = new ArrayList<>();
        if(cards != null){
            for(BCCardImpl cardImpl : cards){
                if(cardImpl != null && cardImpl.getBCCard().isActive()){
                    result.add(cardImpl);
                }
            }
        }
        return result;
    }

    /**
     * Returns the index of the single ONBOARDING card, or -1 when there is none or more than one.
     * Example: states [ACTIVE, ONBOARDING, placeholder] give 1, while [ONBOARDING, ONBOARDING,
     * placeholder] return -1 at the second match.
     */
    public int getOnboardingCardPosition() {
        int onboardingCardPosition = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i) != null && cards.get(i).getState().equals(BCCardState.ONBOARDING)) {
                if (onboardingCardPosition < 0) {
                    onboardingCardPosition = i;
                } else {
                    return -1;
                }
            }
        }
        return onboardingCardPosition;
    }

    /**
     * Any non-null card still waiting for its barcode stops the refresh. notifyDataSetChanged is
     * posted only once every card reports hasReceivedBarcode, and nothing is posted without a
     * handler.
     */
    public void notifyAllBarcodeChanged() {
        for(BCCardImpl cardImpl : cards) {
            if(cardImpl != null && !cardImpl.hasReceivedBarcode()){
                return;
            }
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Replaces all cards. The list is rebuilt with a fresh placeholder and each card is inserted
     * before it, which also starts barcode requests for ACTIVE and PREVIEW cards.
     */
    public void addCards(List<BCCardImpl> cards) {
        this.cards.clear();
        addPlaceholderCard();
        for (BCCardImpl card : cards) {
            addCard(card);
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Matches by exact, case-sensitive card id, unlike isSameCard; returns -1 when no card
     * matches.
     */
    public int getCardPosition(BCCardImpl bcCard) {
        if (cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i) != null && cards.get(i).getBCCard().getId().equals(bcCard.getBCCard().getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Merges a remote card list into the local one by id. The placeholder is left out of the local
     * count, so local [A, B, C, null] counts 3. If local holds more cards than remote, local cards
     * missing remotely are removed; otherwise remote cards missing locally are inserted and
     * nothing is removed. Matched cards are refreshed in place. Returns true for any insertion or
     * removal, and any UI change posts notifyDataSetChanged.
     */
    protected boolean updateCards(List<BCCardImpl> cardList) {
        if (cards == null) {
            return false;
        }
        final int localCardListSize = cards.size() - 1;
        final int remoteCardListSize = cardList.size();
        boolean newCardsAdded = false;
        boolean uiChanged = false;
        // Example: local [A, B, C, null] against remote [A, C] compares 3 > 2. B has no match and
        // is removed, which leaves [A, C, null] and a true result.
        if (localCardListSize > remoteCardListSize) {
            for (int i = 0; i < cards.size() - 1; i++) {
                boolean cardFound = false;
                for (int j = 0; j < remoteCardListSize; j++) {
                    if (isSameCard(cards.get(i), cardList.get(j))) {
                        boolean cardUIStateChanged = refreshCard(cards.get(i), cardList.get(j));
                        if (cardUIStateChanged) {
                            uiChanged = true;
                        }
                        cardFound = true;
                    }
                }
                if (!cardFound) {
                    cards.remove(i);
                    // Steps back so the element that shifted into index i after the removal is
                    // checked as well.
                    i--;
                    uiChanged = true;
                    newCardsAdded = true;
                }
            }
        } else {
            for (int i = 0; i < remoteCardListSize; i++) {
                boolean cardFound = false;
                // The bound is fixed before the loop, so cards inserted during this pass are not
                // compared against later remote cards.
                for (int j = 0; j < localCardListSize; j++) {
                    if (isSameCard(cards.get(j), cardList.get(i))) {
                        boolean cardUIStateChanged = refreshCard(cards.get(j), cardList.get(i));
                        if (cardUIStateChanged) {
                            uiChanged = true;
                        }
                        cardFound = true;
                    }
                }
                if (!cardFound) {
                    addCard(cardList.get(i));
                    uiChanged = true;
                    newCardsAdded = true;
                }
            }
        }
        // A Handler created here binds to the calling thread's Looper, so this path needs a thread
        // that has one.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        if (uiChanged) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        return newCardsAdded;
    }

    protected void hideUnreadMessagesBagde() {
        if (cards != null) {
            for (BCCardImpl cardImpl : cards) {
                if (cardImpl != null) {
                    if (cardImpl.getBCBarcode() != null) {
                        cardImpl.getBCBarcode().hideUnreadMessagesBagde();
                    }
                }
            }
        }
    }

    /**
     * Compares ids ignoring case; neither argument may be null.
     */
    private static boolean isSameCard(BCCardImpl cardImpl1, BCCardImpl cardImpl2) {
        return cardImpl2.getId().equalsIgnoreCase(cardImpl1.getId());
    }

    /**
     * Reports whether the page needs redrawing. That is true when a card moves from ONBOARDING to
     * ACTIVE or PREVIEW, which also requests its barcode. It is also true when the local name is
     * null or differs, ignoring case, from a non-null new name. The local wrapper keeps its
     * barcode state and takes only the new card data.
     */
    private boolean refreshCard(BCCardImpl cardImpl1, BCCardImpl cardImpl2) {
        boolean cardUIStateChanged = true;
        if (cardImpl1.getState() == BCCardState.ONBOARDING && (cardImpl2.getState() == BCCardState.ACTIVE || cardImpl2.getState() == BCCardState.PREVIEW)) {
            cardImpl1.requestBarcode(this);
        } else {
            cardUIStateChanged = false;
        }
        if (cardImpl1.getDisplayName() == null
                || (cardImpl2.getDisplayName() != null && !cardImpl1.getDisplayName().equalsIgnoreCase(cardImpl2.getDisplayName()))) {
            cardUIStateChanged = true;
        }
        cardImpl1.updateCard(cardImpl2);
        return cardUIStateChanged;
    }

    private void addCard(BCCardImpl card) {
        // Inserting at size minus one keeps the placeholder last. Example: [A, null] plus B
        // becomes [A, B, null].
        cards.add(cards.size() - 1, card);
        if (card != null && (card.getState() == BCCardState.ACTIVE || card.getState() == BCCardState.PREVIEW)) {
            card.requestBarcode(this);
        }
    }

    private void addPlaceholderCard() {
        cards.add(null);
    }

    /**
     * Scans only real cards and compares ids ignoring case. It does not notify the pager, so the
     * caller has to trigger the refresh.
     */
    protected boolean removeCard(BCCard card) {
        for (int i = 0; i < cards.size() - 1; i++) {
            if (cards.get(i).getBCCard().getId().equalsIgnoreCase(card.getId())) {
                cards.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPaymentDidSucceed(String tokenId, int internalTransactionId, String pspTransactionId, String currencySymbol, String pspData) {
        // getCard yields null for the placeholder, so only real cards can match. The fragment is
        // told only if the pager has already created it, while the listener is told the index in
        // every case; the first match ends the search.
        for (int i = 0; i < cards.size(); i++) {
            BCCard card = getCard(i);
            if (card != null && card.getId().equals(tokenId)) {
                BCFragmentCard fragmentCard = getRegisteredFragment(i);
                if (fragmentCard != null) {
                    fragmentCard.onPaymentDidSucceed(tokenId, internalTransactionId, pspTransactionId, pspData);
                }
                paymentRequestListener.onPaymentRequestReceived(i);
                return;
            }
        }
    }

    @Override
    public void onPaymentDidFail(String tokenId, int internalTransactionId, String pspTransactionId, String currencySymbol, String pspData) {
        for (int i = 0; i < cards.size(); i++) {
            BCCard card = getCard(i);
            if (card != null && card.getId().equals(tokenId)) {
                BCFragmentCard fragmentCard = getRegisteredFragment(i);
                if (fragmentCard != null) {
                    fragmentCard.onPaymentDidFail(tokenId, internalTransactionId, pspTransactionId, pspData);
                }
                paymentRequestListener.onPaymentRequestReceived(i);
                return;
            }
        }
    }

    @Override
    public void onRequestPaymentConfirmation(String tokenId, long requestDate, boolean requestTriggered, int internalTransactionId, String pspTransactionId, String description, String pspData, boolean acceptTips, int[] paymentConfiguration, BCTransactionType type) {
        for (int i = 0; i < cards.size(); i++) {
            BCCard card = getCard(i);
            if (card != null && card.getId().equals(tokenId)) {
                BCFragmentCard fragmentCard = getRegisteredFragment(i);
                if (fragmentCard != null) {
                    fragmentCard.onRequestPaymentConfirmation(tokenId, requestDate, requestTriggered, internalTransactionId, pspTransactionId, pspData, paymentConfiguration);
                }
                // A non-empty payment configuration routes the event as a confirmation request;
                // otherwise it is reported as a plain payment request.
                if (paymentConfiguration != null && paymentConfiguration.length > 0) {
                    paymentRequestListener.onPaymentConfirmationRequestReceived(i);
                } else {
                    paymentRequestListener.onPaymentRequestReceived(i);
                }
                return;
            }
        }
    }

    @Override
    public void onReceiveNotification(String tokenId, long timestamp, String title, String message, BCNotificationType type) {
        if (notificationListener != null) {
            // The token id is dropped, and every notification is passed on as unread.
            notificationListener.onReceiveNotification(timestamp, title, message, false, type);
        }
    }

    @Override
    public void onRequestMerchantTokenConfirmation(String cardId, long transactionId, String message, int amount, String currency, String description, String merchantName) {
    }

    @Override
    public void onTokenBurned(String token, boolean isFinal) {
    }

    @Override
    public void onMerchantTokenUpdate(BCMerchantTokenMessage message) {
    }

    /**
     * Forwards the expiry only to an existing fragment of the matching card; no listener is
     * called.
     */
    protected void onBarcodeExpired(String cardId) {
        for (int i = 0; i < cards.size(); i++) {
            BCCard card = getCard(i);
            if (card != null && card.getId().equals(cardId)) {
                BCFragmentCard fragmentCard = getRegisteredFragment(i);
                if (fragmentCard != null) {
                    fragmentCard.onBarcodeExpired();
                }
                return;
            }
        }
    }

    @Override
    public void onBarcodeChanged() {
        // Each card calls this once its barcode arrives or times out, so the refresh fires when
        // the last card is done.
        notifyAllBarcodeChanged();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            // A NullPointerException from the superclass is ignored.
        }
    }

    /**
     * Waits 400 ms, then looks the position up again, since the list may have changed by then. A
     * placeholder or a fragment that is not yet registered makes the run do nothing. The handler
     * must already be set.
     */
    protected void startMCommerceSession(final int position) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getCard(position) != null) {
                    BCFragmentCard registeredFragment = getRegisteredFragment(position);
                    if (registeredFragment != null) {
                        registeredFragment.startMCommerce();
                    }
                }
            }
        }, 400);
    }

    /**
     * Receives the pager index of the card that a payment event concerns.
     */
    public interface BCPaymentRequestListener {
        void onPaymentRequestReceived(int cardIndex);

        void onPaymentConfirmationRequestReceived(int cardIndex);
    }

    public interface BCNotificationListener {
        void onReceiveNotification(long timestamp, String title, String message, boolean read, BCNotificationType type);
    }


}

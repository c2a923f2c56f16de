/*
 * Holds the state of a suspended CardRepositoryImpl.fetchBarcodes call. invokeSuspend stores the
 * result, sets the sign bit of label and reenters fetchBarcodes with this object. The card,
 * iterator, id and repository slots are never written by this class.
 */
package app.card.continuation;

import at.privatra.sdk.ui.business.card.CardRepositoryImpl;
import at.privatra.sdk.ui.business.models.CardModel;

import ge.f;

import java.util.Iterator;

public final class FetchBarcodesContinuation extends ie.c {
    public CardModel card;
    public Iterator cardIterator;
    public String cardId;
    public int label;
    public CardRepositoryImpl previousRepository;
    public Object result;
    public CardRepositoryImpl repository2;
    public final CardRepositoryImpl repository;

    public FetchBarcodesContinuation(CardRepositoryImpl cardRepository, f continuation) {
        super(continuation);
        this.repository = cardRepository;
    }
    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        return this.repository.fetchBarcodes(this);
    }
}

/*
 * Holds the state of a suspended removeCard call. invokeSuspend stores the result, sets the sign
 * bit of label and reenters removeCard with null as the first argument.
 */
package app.card.continuation;

import at.privatra.sdk.ui.business.card.CardRepositoryImpl;

import ge.f;

public final class RemoveCardContinuation extends ie.c {
    public int label;
    public Object result;
    public final CardRepositoryImpl repository;

    public RemoveCardContinuation(CardRepositoryImpl cardRepository, f continuation) {
        super(continuation);
        this.repository = cardRepository;
    }
    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        return this.repository.removeCard(null, this);
    }
}

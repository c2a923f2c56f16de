/*
 * Holds the state of a suspended processQrCode call. invokeSuspend stores the result, sets the
 * sign bit of label and reenters processQrCode with null for the other three arguments.
 */
package app.card.continuation;

import at.privatra.sdk.ui.business.card.CardRepositoryImpl;

import ge.f;

public final class ProcessQrCodeContinuation extends ie.c {
    public int label;
    public Object result;
    public final CardRepositoryImpl repository;

    public ProcessQrCodeContinuation(CardRepositoryImpl cardRepository, f continuation) {
        super(continuation);
        this.repository = cardRepository;
    }
    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        return this.repository.processQrCode(null, null, null, this);
    }
}

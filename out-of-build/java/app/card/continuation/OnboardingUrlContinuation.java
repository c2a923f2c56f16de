/*
 * Holds the state of a suspended CardRepositoryImpl.getOnboardingUrl call. invokeSuspend stores
 * the result, sets the sign bit of label and reenters getOnboardingUrl with this object.
 */
package app.card.continuation;

import at.privatra.sdk.ui.business.card.CardRepositoryImpl;

import ge.f;

public final class OnboardingUrlContinuation extends ie.c {
    public String onboardingUrl;
    public int label;
    public Object result;
    public final CardRepositoryImpl repository;

    public OnboardingUrlContinuation(CardRepositoryImpl cardRepository, f continuation) {
        super(continuation);
        this.repository = cardRepository;
    }
    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        return this.repository.getOnboardingUrl(this);
    }
}

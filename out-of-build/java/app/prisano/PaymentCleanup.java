/*
 * Coroutine body that winds down the repository's vending-machine session: it cancels any pending
 * payment on the connected machine, then disconnects it. It never suspends, so invoke finishes the
 * whole job in one call and returns Unit.
 */
package app.prisano;

import at.privatra.sdk.bluetooth.BCVendingMachine;
import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl;
import at.privatra.sdk.ui.utils.rx.Nullable;

import app.runtime.Unit;

import app.coroutines.SuspendLambda;

import app.callbacks.BinaryFunction;

import app.messages.ResultUnwrapper;

import app.scope.CoroutineScope;

import app.continuation.Continuation;

import app.intrinsics.CoroutineSingletons;

public final class PaymentCleanup extends SuspendLambda implements BinaryFunction {
    public final PrisaNoRepositoryImpl repository;

    public PaymentCleanup(final PrisaNoRepositoryImpl prisaNoRepositoryImpl, final Continuation continuation) {
        // Arity 2 matches invoke, which receives the scope and the continuation.
        super(2, continuation);
        this.repository = prisaNoRepositoryImpl;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PaymentCleanup(this.repository, continuation);
    }

    @Override // app.callbacks.BinaryFunction
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh copy through create and runs its body at once, with Unit as the resume
        // value.
        return ((PaymentCleanup) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure result passed in is rethrown here, so neither cancel nor disconnect runs.
        ResultUnwrapper.throwOnFailure(obj);
        // A missing or empty holder skips the cancel without error.
        final Nullable cancelHolder = (Nullable) this.repository.connectedMachine.reference.get();
        if (cancelHolder != null) {
            BCVendingMachine machine = (BCVendingMachine) cancelHolder.getValue();
            if (machine != null) {
                machine.cancelPayment();
            }
        }
        // The reference is read again, so disconnect targets whichever machine it holds now and
        // runs even when no cancel happened.
        final Nullable disconnectHolder = (Nullable) this.repository.connectedMachine.reference.get();
        if (disconnectHolder != null) {
            BCVendingMachine machine2 = (BCVendingMachine) disconnectHolder.getValue();
            if (machine2 != null) {
                machine2.disconnect();
            }
        }
        return Unit.INSTANCE;
    }
}

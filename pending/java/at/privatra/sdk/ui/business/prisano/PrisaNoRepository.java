package at.privatra.sdk.ui.business.prisano;

import at.privatra.sdk.bluetooth.BCVendingMachineProduct;
import at.privatra.sdk.ui.business.models.BCUiError;

import coroutines.Continuation;

import java.util.concurrent.TimeoutException;

import observables.Observable;

import subjects.BooleanSubject;

public interface PrisaNoRepository {
    Observable getVendingMachines();

    Observable getConnectedVendingMachine();

    BooleanSubject getOnScanFinished();

    /**
     * Can fail with a BCUiError or a TimeoutException, and callers need to handle both.
     */
    Object connect(VendingMachine vendingMachine, Continuation continuation) throws BCUiError, TimeoutException;

    Object disconnect(Continuation continuation);

    Object didSelectProduct(BCVendingMachineProduct product, Continuation continuation) throws BCUiError;

    /**
     * Unlike the other actions, this returns at once and takes no continuation.
     */
    void cancelPayment();

    Object startScanForVendingMachines(String filter, Continuation continuation);

    Object stopScanForVendingMachines(Continuation continuation);
}

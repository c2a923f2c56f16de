/*
 * Posted by VendingMachineLoader.handleError; it reports the current machine list with the
 * exception, but only for a final scan with a callback set.
 */
package at.privatra.sdk.bluetooth;

public final class ScanResultNotifier implements Runnable {
    public final VendingMachineLoader loader;
    public final Exception error;

    public ScanResultNotifier(VendingMachineLoader loader, Exception exc) {
        this.loader = loader;
        this.error = exc;
    }

    @Override
    public final void run() {
        if (this.loader.manager.callback != null && this.loader.finalScan) {
            this.loader.manager.callback.didFinishScanForVendingMachines(this.loader.manager.vendingMachines, this.error);
        }
    }
}

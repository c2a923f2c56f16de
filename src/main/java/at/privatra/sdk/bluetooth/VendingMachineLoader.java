/*
 * Turns BLE scan results into vending machine entries on a background thread: each device is
 * either built locally or fetched by name from the manager's REST client, and new machines are
 * appended to manager.vendingMachines. handleResult then reports on the main thread, either
 * finishing the scan or announcing the newest entry. handleError posts a ScanResultNotifier so a
 * final scan still ends with the exception.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

import app.messages.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class VendingMachineLoader extends BCBackgroundTask<Void, Void, Boolean> {
    public final BluetoothVendingManager manager;
    public final ArrayList<DeviceScanResult> devices;
    /**
     * True for the loader started by stopScan; decides whether the callback reports the whole scan
     * or a single found machine.
     */
    public final boolean finalScan;

    public VendingMachineLoader(BluetoothVendingManager manager, ArrayList<DeviceScanResult> devices, boolean isFinal) {
        this.manager = manager;
        this.devices = devices;
        this.finalScan = isFinal;
    }

    @Override
    public final Boolean handleBackground(Void... voidArr) {
        boolean updated = false;
        if (this.devices != null && this.devices.size() > 0) {
            LogUtil.log("BCBluetoothManager", "Loading vending machine information via REST for " + this.devices.size() + " devices.");
            for (DeviceScanResult scanned : this.devices) {
                BCVendingMachineImpl machine = null;
                // prefixBB devices are built locally without a REST call, and the name is the device
                // name minus its first two characters. An exception here is not caught per device
                // and ends the whole run in handleError.
                if (scanned.prefixBB) {
                    machine = new BCVendingMachineImpl();
                    // Example: a device named "AB123" becomes a machine named "123".
                    machine.name = scanned.device.getName().substring(2);
                    machine.device = scanned.device;
                    machine.encodedPayload = BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.DISCONNECT, null, false);
                    machine.autoConnect = true;
                    machine.signal = scanned.rssi;
                } else
                    try {
                        GetVendingMachineResponse result = this.manager.restClient.getVendingMachine(scanned.device.getName());
                        // Any status other than "ok" is thrown and caught just below, as is any
                        // REST or Base64 failure, so that device is only logged and skipped.
                        if (result.status.compareTo("ok") == 0) {
                            machine = result.vendingMachine;
                            machine.device = scanned.device;
                            machine.signal = scanned.rssi;
                            // abortPayload is optional, but payload is always decoded.
                            if (result.abortPayload != null) {
                                machine.encodedPayload = Base64.decode(result.abortPayload, Base64.DEFAULT);
                            }
                            machine.decodedPayload = Base64.decode(result.payload, Base64.DEFAULT);
                        } else {
                            throw new BCRestPrisaNoStatusRestException(result.errorCode, result.message);
                        }
                    } catch (Exception e) {
                        machine = null;
                        LogUtil.logger.e("BCBluetoothManager", "Error while loading information for vending machine.");
                    }
                // Duplicates are matched by device name: if "VM1" is already listed, finding VM1
                // again adds nothing and leaves updated false. Only new entries are set to
                // NOT_CONNECTED; listed ones keep their state.
                if (machine != null) {
                    boolean exist = false;
                    Iterator it = this.manager.vendingMachines.iterator();
                    while (it.hasNext()) {
                        if (((BCVendingMachineImpl) it.next()).device.getName().compareTo(machine.device.getName()) == 0) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        machine.state = BCVendingMachineState.NOT_CONNECTED;
                        this.manager.vendingMachines.add(machine);
                        updated = true;
                    }
                }
            }
        }
        return Boolean.valueOf(updated);
    }

    @Override
    public final void handleResult(Boolean updated) {
        if (this.manager.callback != null) {
            if (this.finalScan) {
                this.manager.callback.didFinishScanForVendingMachines(this.manager.vendingMachines, null);
            } else if (updated.booleanValue() && this.manager.vendingMachines.size() > 0) {
                this.manager.callback.didFindVendingMachine((BCVendingMachine) this.manager.vendingMachines.get(this.manager.vendingMachines.size() - 1));
            }
        }
    }

    @Override
    public final void handleError(Exception exc) {
        // Runs on the main thread and defers the report to a later message on the manager's
        // handler.
        this.manager.mainHandler.post(new ScanResultNotifier(this, exc));
    }
}

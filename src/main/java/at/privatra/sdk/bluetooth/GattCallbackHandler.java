/*
 * Drives a Bluetooth LE link to a vending machine through the Android GATT callbacks. Every
 * callback reads and updates one shared BluetoothHelper: its numeric state, gatt handle,
 * characteristic and byte buffers. The expected order is connect, discover services (state 3),
 * read the characteristic (state 4), enable notifications and write the descriptor (state 6), then
 * send either a Diffie-Hellman key request or a prepared payload from the descriptor-write
 * callback. Incoming notifications are joined into frames that start with STX and end in an
 * unescaped ETX. Auto-connect machines then get a key agreement and AES-CBC decryption; other
 * machines go to background tasks or a REST payment call. Failures are reported to the manager or
 * its listeners and often end in a disconnect or close with state 5.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import at.privatra.sdk.core.BCBackgroundTask;

import app.messages.LogUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each callback handles one stage of the link. They hand work to each other only through the
 * helper's fields and the GATT requests they issue, so moving a state assignment can change which
 * later callback accepts an event.
 */
public final class GattCallbackHandler extends BluetoothGattCallback {
    /**
     * Holds everything the callbacks share with the manager side: the numeric state, the gatt
     * handle, the chosen characteristic, the receive buffer lastResponse and the send bookkeeping.
     * None of it lives in this callback object.
     */
    public final BluetoothHelper session;

    public GattCallbackHandler(BluetoothHelper session) {
        this.session = session;
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // The service and characteristic are looked up by fixed UUIDs. If either is absent, the
        // device is reported as incompatible through handleConnectionError and the GATT object is
        // closed without a new state being set.
        BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        if (service == null) {
            session.connectTracer.addSplit("onBluetoothDeviceNotCompatible");
            session.connectTracer.dumpToLog();
            session.manager.handleConnectionError(gatt.getDevice());
            gatt.close();
            return;
        }
        DebugLogger connectTracer = session.connectTracer;
        connectTracer.addSplit("onServicesDiscovered '" + service.getUuid() + "'");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        if (characteristic == null) {
            session.connectTracer.addSplit("onBluetoothDeviceNotCompatible");
            session.connectTracer.dumpToLog();
            session.manager.handleConnectionError(gatt.getDevice());
            gatt.close();
            return;
        }
        // The characteristic is stored before the read so that onCharacteristicChanged can accept
        // notifications from this exact object only. The read result arrives in
        // onCharacteristicRead, which continues the setup.
        session.characteristic = characteristic;
        gatt.readCharacteristic(characteristic);
        // State 4 marks the read as outstanding; a disconnect seen while in state 4 is turned into
        // state 5 in onConnectionStateChange.
        session.state = 4;
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // A failed write of the notification descriptor ends the setup: listeners are told through
        // the main handler, the link is dropped and the state becomes 5.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            session.connectTracer.addSplit("onBluetoothDescriptorWriteError");
            session.connectTracer.dumpToLog();
            BluetoothVendingManager callback = session.manager;
            BCVendingMachineImpl vendingMachine = callback.findVendingMachine(gatt.getDevice());
            if (vendingMachine != null) {
                callback.mainHandler.post(new NotifyConnectFailedAlt(callback, vendingMachine));
            }
            session.disconnect();
            session.state = 5;
            return;
        }
        session.connectTracer.addSplit("onBluetoothDescriptorWriteSuccess");
        session.connectTracer.dumpToLog();
        // Setup is complete at this point, so the GATT handle is kept on the helper for later
        // sends.
        session.gatt = gatt;
        BluetoothVendingManager callback = session.manager;
        callback.getClass();
        BCVendingMachineImpl vendingMachine = callback.findVendingMachine(gatt.getDevice());
        if (vendingMachine == null) {
            return;
        }
        // Auto-connect machines that have reached CONNECTED start with a key exchange. Other
        // CONNECTED machines get their stored decodedPayload sent unchanged, and machines in any
        // other state get nothing.
        if (vendingMachine.autoConnect && vendingMachine.state == BCVendingMachineState.CONNECTED) {
            DhKeyPair dhKeyPair = new DhKeyPair();
            try {
                // Group 1 from DhGroup must match the group used to rebuild the machine's public
                // key in onCharacteristicChanged, or the two sides derive different secrets.
                BigInteger prime = DhGroup.getPrime(1);
                BigInteger generator = DhGroup.getGenerator(1);
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DiffieHellman");
                DHParameterSpec params = new DHParameterSpec(prime, generator);
                keyPairGenerator.initialize(params);
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                dhKeyPair.publicKey = (DHPublicKey) keyPair.getPublic();
                dhKeyPair.privateKey = (DHPrivateKey) keyPair.getPrivate();
            } catch (Exception e) {
                LogUtil.logger.e("BCBluetoothCryptoDHKey", "Error while generating DH-Key.");
            }
            // The key pair is kept on the manager because its private key is needed again when the
            // CRYPTO_RESPONSE notification arrives.
            callback.keyPair = dhKeyPair;
            DHPublicKey dHPublicKey = dhKeyPair.publicKey;
            // getY().toByteArray() is big-endian two's complement, so it carries an extra leading
            // zero byte when the top bit of Y is set, and that byte is sent as part of the key.
            byte[] y = dHPublicKey != null ? dHPublicKey.getY().toByteArray() : null;
            byte[] payload = new byte[y.length + 1];
            // The request payload is the byte 1 followed by Y, so a 3-byte Y gives a 4-byte
            // payload, which buildFrame wraps as a CRYPTO_REQUEST frame.
            payload[0] = 1;
            System.arraycopy(y, 0, payload, 1, y.length);
            byte[] dhRequest = BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.CRYPTO_REQUEST, payload, true);
            callback.bluetoothHelper.sendPayload(dhRequest);
        } else if (vendingMachine.state == BCVendingMachineState.CONNECTED) {
            byte[] decodedPayload = vendingMachine.decodedPayload;
            if (decodedPayload != null) {
                callback.bluetoothHelper.sendPayload(decodedPayload);
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // ConnectionStateCategory maps the helper's numeric state to a category, and each category
        // gets its own reaction; categories without a case are ignored.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            Log.i("BluetoothHelper", "State changed to connected: " + GattStateNames.toStateName(session.state));
            int category = ConnectionStateCategory.indexOf(session.state);
            switch (category) {
                // Category 1 is the normal path: keep the handle, start service discovery and move
                // to state 3, with the result arriving in onServicesDiscovered.
                case 1:
                    session.connectTracer.addSplit("onBluetoothDeviceConnected");
                    session.connectTracer.dumpToLog();
                    session.gatt = gatt;
                    gatt.discoverServices();
                    session.state = 3;
                    return;
                // In categories 2 to 4 the connection arrived after connecting was already
                // stopped, so the link is closed at once and the state becomes 5.
                case 2:
                case 3:
                case 4:
                    session.connectTracer.addSplit("onBluetoothDeviceConnected but connecting was stopped already");
                    session.connectTracer.dumpToLog();
                    BluetoothHelper session = this.session;
                    BluetoothGatt gatt1 = session.gatt;
                    // The stored handle is cleared only when it is the same object as the one
                    // reported; a different GATT object is closed without touching session.gatt.
                    if (gatt1 == gatt) {
                        gatt1.close();
                        session.gatt = null;
                    } else {
                        gatt.close();
                    }
                    session.state = 5;
                    return;
            }
            return;
        }
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.i("BluetoothHelper", "State changed to disconnected: " + GattStateNames.toStateName(session.state));
            int category = ConnectionStateCategory.indexOf(session.state);
            switch (category) {
                // Category 0 only reports the disconnect to the manager and closes nothing here.
                case 0:
                    session.manager.handleDisconnected(gatt);
                    return;
                // Categories 1 and 2 retry by connecting the same device again, with a null second
                // argument.
                case 1:
                    session.connectDevice(gatt.getDevice(), null);
                    return;
                case 2:
                    session.connectDevice(gatt.getDevice(), null);
                    return;
                default:
                    // A disconnect while the characteristic read was outstanding (state 4) is
                    // recorded as state 5, and other states are left as they are.
                    // startSendingPayload is cleared before the manager is told, and then the GATT
                    // object is closed.
                    if (session.state == 4) {
                        session.state = 5;
                    }
                    session.startSendingPayload = null;
                    session.connectTracer.addSplit("onBluetoothDeviceDisconnected");
                    session.connectTracer.dumpToLog();
                    session.manager.handleDisconnected(gatt);
                    BluetoothHelper session = this.session;
                    BluetoothGatt gatt1 = session.gatt;
                    if (gatt1 == gatt) {
                        gatt1.close();
                        session.gatt = null;
                    } else {
                        gatt.close();
                    }
                    return;
            }
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // A successful read serves only as the cue to enable notifications; the value that was
        // read is not used here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            session.processTracer.addSplit("onCharacteristicRead");
            // Notifications need both the local setCharacteristicNotification switch and a write
            // of ENABLE_NOTIFICATION_VALUE to the descriptor with the fixed UUID. A failure of
            // either step, or a missing descriptor, is treated as an incompatible device.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                session.connectTracer.addSplit("onBluetoothDeviceNotCompatible");
                session.connectTracer.dumpToLog();
                session.manager.handleConnectionError(gatt.getDevice());
                session.disconnect();
                session.state = 5;
                return;
            }
            BluetoothGattDescriptor clientCharacteristicConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (clientCharacteristicConfig == null || clientCharacteristicConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == false || gatt.writeDescriptor(clientCharacteristicConfig) == false) {
                session.connectTracer.addSplit("onBluetoothDeviceNotCompatible");
                session.connectTracer.dumpToLog();
                session.manager.handleConnectionError(gatt.getDevice());
                session.disconnect();
                session.state = 5;
                return;
            }
            // State 6 is set as soon as the descriptor write is queued, before onDescriptorWrite
            // confirms it; onCharacteristicChanged handles notifications only in this state.
            session.state = 6;
            BluetoothVendingManager callback = session.manager;
            callback.getClass();
            BCVendingMachineImpl vendingMachine = callback.findVendingMachine(gatt.getDevice());
            if (vendingMachine != null) {
                // Every known machine is reset to NOT_CONNECTED before the matched one is marked
                // CONNECTED, so right after this loop the matched machine is the one in CONNECTED.
                Iterator iterator = callback.vendingMachines.iterator();
                while (iterator.hasNext()) {
                    BCVendingMachine obj = (BCVendingMachine) iterator.next();
                    BCVendingMachineImpl bcVendingMachineImpl = (BCVendingMachineImpl) obj;
                    bcVendingMachineImpl.state = BCVendingMachineState.NOT_CONNECTED;
                }
                vendingMachine.state = BCVendingMachineState.CONNECTED;
            }
        } else {
            // A failed read is handled like an incompatible device: the error is reported, the
            // link is disconnected and the state becomes 5.
            session.connectTracer.addSplit("onBluetoothDeviceNotCompatible");
            session.connectTracer.dumpToLog();
            session.manager.handleConnectionError(gatt.getDevice());
            session.disconnect();
            session.state = 5;
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // On a failed write, machines still setting up get a connect-failed notice, and machines
        // in a product or payment stage get a product-drop-failure notice. Both groups move to
        // NOT_CONNECTED_DUE_TO_ERROR and cancel pending tasks; other states are left alone.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            session.processTracer.addSplit("onBluetoothGattWriteError");
            session.processTracer.dumpToLog();
            BluetoothVendingManager callback = session.manager;
            callback.getClass();
            BCVendingMachineImpl vendingMachine = callback.findVendingMachine(gatt.getDevice());
            if (vendingMachine != null) {
                switch (vendingMachine.state) {
                    case NOT_CONNECTED:
                    case TRYING_TO_CONNECT:
                    case CONNECTED:
                        vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                        callback.cancelPendingTasks();
                        callback.mainHandler.post(new NotifyConnectFailedSecond(callback, vendingMachine));
                        break;
                    case APP_PRODUCT_SELECTED:
                    case PRODUCT_SELECTED:
                    case PAYMENT_DONE:
                        vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                        callback.cancelPendingTasks();
                        callback.mainHandler.post(new NotifyProductDropFailed(callback));
                        break;
                    default:
                        break;
                }
            }
        } else if (session.pendingData != null && session.pendingData.length > 0) {
            // While pendingData still holds bytes, the next write is scheduled 75 ms later on the
            // main handler through WriteRetryRunnable rather than issued from this callback. A
            // null or empty pendingData is what counts as the whole payload being sent.
            session.mainHandler.postDelayed(new WriteRetryRunnable(this, gatt, characteristic, 0), 75L);
        } else {
            LogUtil.log("BluetoothHelper", "onCharacteristicWrite: Full payload sent.");
            session.processTracer.addSplit("onBluetoothGattWriteSuccess");
            session.processTracer.dumpToLog();
            // isSending marks a send-and-disconnect run: once the whole payload is out, the flag
            // and startSendingPayload are cleared and the link is dropped. Without the flag
            // nothing more happens here and the link stays open.
            if (session.isSending) {
                session.isSending = false;
                session.startSendingPayload = null;
                session.disconnect();
            } else {
                BluetoothVendingManager callback = session.manager;
                callback.getClass();
            }
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        BluetoothHelper bluetoothHelper = session;
        // Notifications are handled only when they come from the stored characteristic while the
        // helper is in state 6; anything else, and any empty value, is dropped.
        if (characteristic == bluetoothHelper.characteristic && bluetoothHelper.state == 6) {
            byte[] value = characteristic.getValue();
            if (value == null || value.length == 0) {
                return;
            }
            LogUtil.log("BluetoothHelper", "Received characteristic changed notification: " + BCBluetoothPayloadUtil.toHexString(value));
            bluetoothHelper.processTracer.addSplit("onCharacteristicChanged with payload '" + BCBluetoothPayloadUtil.toHexString(value) + "'");
            // Fragments are gathered in lastResponse. A fragment starting with STX (2) begins a
            // new message, unless the buffer ends in DLE (16), in which case that 2 is an escaped
            // data byte and the fragment is appended. For example, buffer [02 41 10] plus [02 03]
            // gives [02 41 10 02 03], while buffer [02 41 03] plus [02 42] restarts at [02 42].
            byte[] existingPayload = bluetoothHelper.lastResponse;
            boolean existingPayloadIsLastPartial = (value[0] == 2)
                    && (!(existingPayload != null && existingPayload.length > 0) || !(existingPayload[existingPayload.length - 1] == 16));
            // A null buffer is replaced by the fragment, and a fragment not starting with 2 is
            // appended to any non-null buffer, even one holding a message that is already
            // complete.
            if (existingPayloadIsLastPartial || existingPayload == null) {
                bluetoothHelper.lastResponse = value;
            } else {
                // Continuation of a partial message: append it to what was received so far.
                byte[] newPayload = new byte[existingPayload.length + value.length];
                System.arraycopy(existingPayload, 0, newPayload, 0, existingPayload.length);
                System.arraycopy(value, 0, newPayload, bluetoothHelper.lastResponse.length, value.length);

                bluetoothHelper.lastResponse = newPayload;
            }
            byte[] newPayload = bluetoothHelper.lastResponse;

                // The message is complete once it ends in ETX that is not escaped: an even run of DLEs
                // before it (an escaped DLE is two) leaves it unescaped
                int dles = 0;
                // For example, a buffer ending 41 10 10 03 counts dles = 2, so the ETX is real and
                // processing goes on, while one ending 41 10 03 counts 1 and waits for more
                // fragments. A buffer shorter than 2 bytes never completes.
                while (dles < newPayload.length - 1 && newPayload[newPayload.length - 2 - dles] == 16) {
                    dles++;
                }
                if (newPayload.length < 2 || !((newPayload[newPayload.length - 1] == 3) && dles % 2 == 0)) {
                    return;
                }
                // Trace output is written only once a full message is buffered.
                bluetoothHelper.processTracer.dumpToLog();
                if (bluetoothHelper.lastSendPayload != null && bluetoothHelper.lastResponse != null) {
                    // A complete message equal to the last frame sent is taken as an echo of our
                    // own write. lastSendPayload is cleared so that a later identical response
                    // gets processed, and the buffer is left as it is.
                    if (Arrays.equals(bluetoothHelper.lastResponse, bluetoothHelper.lastSendPayload)) {
                        LogUtil.log("BluetoothHelper", "Received ECHO");
                        bluetoothHelper.lastSendPayload = null;
                        return;
                    }
                }
                BluetoothVendingManager callback = bluetoothHelper.manager;
                byte[] payload = bluetoothHelper.lastResponse;
                callback.getClass();
                // if we got here we received response from scanner for a vending machine. Notify listener!
                BCVendingMachineImpl vendingMachine = callback.findVendingMachine(gatt.getDevice());
                if (vendingMachine == null) {
                    return;
                }
                LogUtil.log("BCBluetoothManager", "Received payload from '" + vendingMachine.getName() + "': " + BCBluetoothPayloadUtil.toHexString(payload));
                // Auto-connect machines use the encrypted exchange handled below; other machines
                // pass the raw frame to background tasks or the REST client.
                if (vendingMachine.autoConnect) {
                    // Any complete response from an auto-connect machine removes every pending
                    // callback and message from the timeout handler.
                    if (callback.timeoutHandler != null) {
                        callback.timeoutHandler.removeCallbacksAndMessages(null);
                    }
                    // only the answer to the key request comes unencrypted; later frames begin with a random IV
                    if (vendingMachine.state == BCVendingMachineState.CONNECTED
                            && payload[1] == BCBluetoothPayloadUtil.MessageID.CRYPTO_RESPONSE.getMessageId()) {
                        // The server key sits between a 4-byte header and 3 trailing bytes, so a
                        // 20-byte frame gives 13 escaped bytes at indexes 4 to 16, which are then
                        // unescaped. Frames shorter than 7 bytes leave the key null and fail the
                        // connection.
                        byte[] publicServerKeyBytes = null;
                        if (payload.length >= 7) {
                            byte[] dhPayloadData = new byte[payload.length - 7];
                            System.arraycopy(payload, 4, dhPayloadData, 0, payload.length - 7);
                            publicServerKeyBytes = BCBluetoothPayloadUtil.unescapeBytes(dhPayloadData);
                        }
                        byte[] sharedSecret = null;
                        DhKeyPair dhKeyPair = callback.keyPair;
                        DHPrivateKey privateKey = dhKeyPair.privateKey;
                        if (privateKey != null && publicServerKeyBytes != null) {
                            try {
                                KeyAgreement keyAgreement = KeyAgreement.getInstance("DiffieHellman");
                                keyAgreement.init(dhKeyPair.privateKey);
                                // A zero byte is prepended so BigInteger reads the key as
                                // positive; without it, a key whose first byte is 0x80 or above
                                // would become a negative number.
                                ByteBuffer byteBuffer = ByteBuffer.allocate(1 + publicServerKeyBytes.length);
                                byteBuffer.put((byte) 0);
                                byteBuffer.put(publicServerKeyBytes);
                                byte[] serverPublicKeyWithAdditionalLeadingZeroByte = byteBuffer.array();
                                BigInteger otherY = new BigInteger(serverPublicKeyWithAdditionalLeadingZeroByte);
                                BigInteger prime = DhGroup.getPrime(1);
                                BigInteger generator = DhGroup.getGenerator(1);
                                DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(otherY, prime, generator);
                                KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
                                Key publicKey = keyFactory.generatePublic(publicKeySpec);
                                keyAgreement.doPhase(publicKey, true);
                                // The agreement uses the private key saved on the manager when the
                                // request was sent. Any failure is logged and leaves sharedSecret
                                // null, which fails the connection.
                                sharedSecret = keyAgreement.generateSecret();
                            } catch (Exception e) {
                                LogUtil.logger.e("BCBluetoothCryptoDHKey", "Error while generating DH-Secret.");
                            }
                        }
                        if (sharedSecret != null) {
                            byte[] shaSecretStrippedLeadingByteBase64 = null;
                            try {
                                // The 32-byte SHA-256 digest of the raw shared secret becomes the
                                // session key, which is used both for encryptFrame and for the AES
                                // decryption of later frames.
                                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                messageDigest.reset();
                                shaSecretStrippedLeadingByteBase64 = messageDigest.digest(sharedSecret);
                            } catch (Exception e) {
                                LogUtil.logger.e("BCBluetoothCryptoAESCipher", "Error while applying hash transformation.");
                            }
                            callback.sessionKey = shaSecretStrippedLeadingByteBase64;
                            if (callback.sessionKey != null) {
                                try {
                                    // The machine's address, as UTF-8, is framed as
                                    // BARCODE_TRANSFER, encrypted with the session key and sent.
                                    // Only after that does the machine move to SESSION_STARTED and
                                    // the listener get a connect result with a null error.
                                    byte[] uuidBytes = vendingMachine.address.getBytes("UTF-8");
                                    byte[] barcodeTransferPayload = BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.BARCODE_TRANSFER, uuidBytes, false);
                                    byte[] encryptedBarcodeTransferPayload = BCBluetoothPayloadUtil.encryptFrame(barcodeTransferPayload, callback.sessionKey);
                                    callback.bluetoothHelper.sendPayload(encryptedBarcodeTransferPayload);
                                    vendingMachine.state = BCVendingMachineState.SESSION_STARTED;
                                    BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                                    if (internalCallback != null) {
                                        internalCallback.didConnectToVendingMachine(vendingMachine, null);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    LogUtil.logger.e("BCBluetoothManager", "Failed to transfer barcode.");
                                    vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                                    callback.cancelPendingTasks();
                                    BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                                    if (internalCallback != null) {
                                        final String error = callback.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed);
                                        internalCallback.didConnectToVendingMachine(vendingMachine, new BluetoothException(error));
                                    }
                                }
                            } else {
                                // A null session key here means the hash step failed, and the
                                // connection fails like the other key-exchange errors.
                                vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                                callback.cancelPendingTasks();
                                BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                                if (internalCallback != null) {
                                    final String error = callback.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed);
                                    internalCallback.didConnectToVendingMachine(vendingMachine, new BluetoothException(error));
                                }
                            }
                        } else {
                            // Reached when the server key could not be extracted, no private key
                            // was kept, or the agreement threw.
                            vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                            callback.cancelPendingTasks();
                            BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                            if (internalCallback != null) {
                                final String error = callback.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed);
                                internalCallback.didConnectToVendingMachine(vendingMachine, new BluetoothException(error));
                            }
                        }
                    } else {
                        // Encrypted frames lose their first and last byte before unescaping, so a
                        // 40-byte frame gives 38 bytes. The first 16 unescaped bytes are the IV
                        // and the rest is the ciphertext.
                        byte[] data = new byte[payload.length - 2];
                        System.arraycopy(payload, 1, data, 0, payload.length - 2);
                        byte[] encryptedData = BCBluetoothPayloadUtil.unescapeBytes(data);
                        byte[] key = callback.sessionKey;
                        byte[] finalBytes = null;
                        if (encryptedData != null && encryptedData.length >= 16) {
                            byte[] iv = new byte[16];
                            System.arraycopy(encryptedData, 0, iv, 0, 16);
                            byte[] encryptedThenPaddedBytes = new byte[encryptedData.length - 16];
                            System.arraycopy(encryptedData, 16, encryptedThenPaddedBytes, 0, encryptedData.length - 16);
                            try {
                                // With NoPadding the ciphertext must be a multiple of 16 bytes and
                                // the key 16, 24 or 32 bytes. Otherwise the exception is caught
                                // and finalBytes stays null, as it also does for a null session
                                // key or fewer than 16 unescaped bytes. The message then falls to
                                // the unknown-type branch below.
                                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                                SecretKeySpec keySpec = new SecretKeySpec(key, "AES/CBC/NoPadding");
                                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                                cipher.init(cipher.DECRYPT_MODE, keySpec, ivSpec);
                                finalBytes = cipher.doFinal(encryptedThenPaddedBytes);
                            } catch (Exception e) {
                                LogUtil.logger.e("BCBluetoothCryptoAESCipher", "Failed to decrypt data.");
                            }
                        }
                        byte[] result = new byte[0];
                        if (finalBytes != null) {
                            // Trailing zero bytes are stripped as padding: for [05 07 00 00] the
                            // offset ends at 1 and the result is [05 07], and an all-zero block
                            // gives an empty result.
                            int offset = finalBytes.length - 1;
                            for (int i = finalBytes.length - 1; i >= 0; i--) {
                                if (finalBytes[i] == 0) {
                                    offset = i - 1;
                                } else {
                                    break;
                                }
                            }

                            result = Arrays.copyOf(finalBytes, offset + 1);
                        }

                        // The message type is the second decrypted byte; a result of one byte or
                        // less yields type 0.
                        byte typeBytes = result.length > 1 ? result[1] : 0;
                        if (result.length >= 9 && typeBytes == BCBluetoothPayloadUtil.MessageID.VEND_RESPONSE.getMessageId()) {
                            // The amount is the major unit times 100 plus the minor unit, so bytes
                            // 2 and 50 give 250.
                            int amountMajor = result[3];
                            int amountMinor = result[4];
                            vendingMachine.amount = (int) ((100 * amountMajor) + amountMinor);

                            // The merchant name starts at index 6 and leaves 3 bytes at the end,
                            // so a 15-byte result yields 6 name bytes, at indexes 6 to 11.
                            byte[] merchantBytes = new byte[result.length - 9];
                            System.arraycopy(result, 6, merchantBytes, 0, result.length - 9);
                            vendingMachine.merchant = new String(merchantBytes);
                            // Both a vend response and a machine error end as VENDING_COMPLETE;
                            // the error case differs only in passing a BluetoothException to
                            // didDropProduct.
                            vendingMachine.state = BCVendingMachineState.VENDING_COMPLETE;
                            BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                            if (internalCallback != null) {
                                internalCallback.didDropProduct(null);
                            }
                        } else if (result.length >= 4 && typeBytes == BCBluetoothPayloadUtil.MessageID.ERROR.getMessageId()) {
                            String error;
                            // The error code is the fourth byte. Codes 0, 1, 3 and 4 have their
                            // own messages, and any other code, 2 included, falls back to the
                            // generic payment failure text.
                            switch (result[3]) {
                                case 0:
                                    error = callback.context.getString(R.string.privatra_sdk_bluetooth_online_error_code_0);
                                    break;
                                case 1:
                                    error = callback.context.getString(R.string.privatra_sdk_bluetooth_online_error_code_1);
                                    break;
                                case 3:
                                    error = callback.context.getString(R.string.privatra_sdk_bluetooth_online_error_code_3);
                                    break;
                                case 4:
                                    error = callback.context.getString(R.string.privatra_sdk_bluetooth_online_error_code_4);
                                    break;
                                default:
                                    error = callback.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure);
                                    break;
                            }

                            vendingMachine.state = BCVendingMachineState.VENDING_COMPLETE;
                            BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                            if (internalCallback != null) {
                                final String finalError = error;
                                internalCallback.didDropProduct(new BluetoothException(finalError));
                            }
                        } else {
                            // Anything else, including an empty result from a failed decryption,
                            // counts as a failure of the payment step.
                            LogUtil.logger.e("BCBluetoothManager", "Error receiving payment response. Unknown message type.");
                            vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                            callback.cancelPendingTasks();
                            BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                            if (internalCallback != null) {
                                final String error = callback.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure);
                                internalCallback.didDropProduct(new BluetoothException(error));
                            }
                        }
                    }
                } else {
                    // Without auto-connect, the frame is used as buffered, without unescaping or
                    // decryption, and the machine state picks what happens. In CONNECTED it starts
                    // a session in a background task. After a product is selected or paid, it ends
                    // the session in another. During the selection states it initializes a
                    // payment.
                    switch (vendingMachine.state) {
                        case CONNECTED:
                            StartSessionTask task = new StartSessionTask(callback, vendingMachine, payload);
                            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            break;
                        case PRODUCT_SELECTED:
                        case PAYMENT_DONE:
                            EndSessionTask task2 = new EndSessionTask(callback, vendingMachine, payload);
                            task2.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            break;
                        case APP_PRODUCT_SELECTED:
                        case SESSION_STARTED:
                        case APP_PRODUCT_SELECTION:
                            // A product chosen on the machine while the app was in
                            // APP_PRODUCT_SELECTION moves the machine back to SESSION_STARTED
                            // before the payment is set up.
                            if (vendingMachine.state == BCVendingMachineState.APP_PRODUCT_SELECTION) {
                                LogUtil.log("BCBluetoothManager", "User manually selected a product.");
                                vendingMachine.state = BCVendingMachineState.SESSION_STARTED;
                            }
                            try {
                                // initializePayment runs synchronously inside this callback with
                                // the whole frame Base64-encoded. A status other than "ok" is
                                // turned into an exception so that it shares the catch below.
                                InitializePaymentResponse initializePaymentResponse = callback.restClient.initializePayment(vendingMachine.sessionUuid, Base64.encodeToString(payload, Base64.DEFAULT));
                                if (initializePaymentResponse.status.compareTo("ok") == 0) {
                                    vendingMachine.state = BCVendingMachineState.PRODUCT_SELECTED;

                                    // Session, merchant, token, amount and currency are copied
                                    // from the response, with a default currency string when the
                                    // server sends none.
                                    vendingMachine.sessionUuid = initializePaymentResponse.sessionUuid;
                                    vendingMachine.merchant = initializePaymentResponse.merchant;
                                    vendingMachine.token = initializePaymentResponse.token;
                                    vendingMachine.amount = initializePaymentResponse.amount;
                                    vendingMachine.currency = initializePaymentResponse.currency;

                                    if (TextUtils.isEmpty(vendingMachine.currency)) {
                                        vendingMachine.currency = callback.context.getString(R.string.privatra_sdk_bluetooth_currency_default);
                                    }
                                    BCBluetoothManagerCallbackInternal internalCallback = callback.internalCallback;
                                    if (internalCallback != null) {
                                        internalCallback.requestPayment(null);
                                    }
                                } else {
                                    throw new BCRestPrisaNoStatusRestException(initializePaymentResponse.errorCode, initializePaymentResponse.message);
                                }
                            } catch (Exception e) {
                                // Any failure, a non-ok status included, marks the machine as
                                // failed, cancels pending tasks and posts the exception to the
                                // listeners on the main handler.
                                LogUtil.logger.e("BCBluetoothManager", "Could not initialize payment with vending machine.");
                                vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                                callback.cancelPendingTasks();
                                callback.mainHandler.post(new CallbackDispatchTask(callback, e, 1));
                            }
                            break;
                        default:
                            break;
                    }
                }
        }
    }
}

package at.privatra.sdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.KeyAgreement
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.DHParameterSpec
import javax.crypto.spec.DHPublicKeySpec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import stubs.vending.VendingServer

/**
 * Stand-in for a BLE vending machine over Robolectric's Bluetooth shadows: it advertises its name,
 * serves service ffe0 / characteristic ffe1, delivers the GATT callbacks later on the main thread
 * as the Bluetooth stack does, and answers the frames written to it in 20-byte notifications.
 * Offline ("bb") machines do the Diffie-Hellman exchange and talk AES frames; online machines
 * pass on the replacement server's text frames.
 */
class VendingMachineStandIn(val name: String, address: String) : BluetoothGattCallback() {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    private val main = Handler(Looper.getMainLooper())
    private val characteristic = BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    private val written = ByteArrayOutputStream()
    private var sessionKey: ByteArray? = null

    /** What the app sent: the barcode of an offline session, the texts of online frames. */
    var barcode: String? = null
    val received = mutableListOf<String>()

    /** An online machine that answers no frame of the app. */
    var silent = false

    /** An online machine whose product does not drop: it answers VEND with VEND_FAILED. */
    var failsToVend = false

    init {
        shadowOf(device).setName(name)
        characteristic.value = byteArrayOf(0)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            val shadow = Shadow.extract<ShadowBluetoothGatt>(newGatt)
            app = shadow.gattCallback
            shadow.setGattCallback(this)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(characteristic)
            main.post { shadow.notifyConnection(device.address) }
        }
    }

    fun advertise() {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        for (callback in shadowOf(scanner).scanCallbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0))
        }
    }

    /** The user picks a product on an online machine. */
    fun select(productId: Int) = notify(VendingServer.frame("SELECT $productId ${nonce()}"))

    /** An offline machine vends for the barcode it was given and reports it (in a frame that [accept] takes). */
    fun vend(euro: Int, cent: Int, merchant: String, accept: (ByteArray) -> Boolean = { true }) = notifyEncrypted(BCBluetoothPayloadUtil.buildFrame(
        BCBluetoothPayloadUtil.MessageID.VEND_RESPONSE, byteArrayOf(euro.toByte(), cent.toByte(), 0) + merchant.toByteArray(), false), accept)

    /** An offline machine reports an error code instead of vending (in a frame that [accept] takes). */
    fun fail(code: Int, accept: (ByteArray) -> Boolean = { true }) = notifyEncrypted(BCBluetoothPayloadUtil.buildFrame(
        BCBluetoothPayloadUtil.MessageID.ERROR, byteArrayOf(code.toByte()), false), accept)

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        main.post { app.onConnectionStateChange(gatt, status, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        main.post { app.onServicesDiscovered(gatt, status) }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        main.post { app.onCharacteristicRead(gatt, c, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        main.post { app.onDescriptorWrite(gatt, descriptor, status) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        written.write(c.value)
        main.post { app.onCharacteristicWrite(gatt, c, status) }
        val bytes = written.toByteArray()
        var i = 1
        while (i < bytes.size) {
            if (bytes[i] == 0x10.toByte()) i++ else if (bytes[i] == 0x03.toByte()) break
            i++
        }
        if (bytes[0] == 0x02.toByte() && i == bytes.size - 1) {
            written.reset()
            main.post { answer(bytes) }
        }
    }

    private fun answer(frame: ByteArray) {
        val key = sessionKey
        when {
            key != null -> {
                val plain = BCBluetoothPayloadUtil.decryptFrame(
                    BCBluetoothPayloadUtil.unescapeBytes(frame.copyOfRange(1, frame.size - 1)), key)
                barcode = String(plain.copyOfRange(3, plain.size - 3))
            }
            frame[1] == BCBluetoothPayloadUtil.MessageID.CRYPTO_REQUEST.messageId -> keyExchange(frame)
            frame[1] == BCBluetoothPayloadUtil.MessageID.DISCONNECT.messageId -> received.add("DISCONNECT")
            else -> {
                val text = VendingServer.text(frame)
                received.add(text)
                val words = text.split(" ")
                when (words[0]) {
                    "CONNECT" -> if (!silent) notify(VendingServer.frame("SESSION ${words[1]} ${nonce()}"))
                    "VEND" -> if (!silent) notify(VendingServer.frame("${if (failsToVend) "VEND_FAILED" else "VENDED"} ${words[1]} ${nonce()}"))
                }
            }
        }
    }

    private fun keyExchange(request: ByteArray) {
        val data = BCBluetoothPayloadUtil.unescapeBytes(request.copyOfRange(3, request.size - 3))
        val prime = DhGroup.getPrime(1)
        val generator = DhGroup.getGenerator(1)
        val generatorSpec = KeyPairGenerator.getInstance("DiffieHellman")
        generatorSpec.initialize(DHParameterSpec(prime, generator))
        val own = generatorSpec.generateKeyPair()
        val appKey = KeyFactory.getInstance("DiffieHellman").generatePublic(
            DHPublicKeySpec(BigInteger(1, data.copyOfRange(1, data.size)), prime, generator))
        val agreement = KeyAgreement.getInstance("DiffieHellman")
        agreement.init(own.private)
        agreement.doPhase(appKey, true)
        val y = (own.public as DHPublicKey).y.toByteArray()
        notify(BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.CRYPTO_RESPONSE, byteArrayOf(1) + y, true))
        sessionKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret())
    }

    /** The IV and so the encrypted part are random: the first frame that [accept] takes is sent. */
    private fun notifyEncrypted(frame: ByteArray, accept: (ByteArray) -> Boolean) {
        var message: ByteArray
        do message = BCBluetoothPayloadUtil.encryptFrame(frame, sessionKey!!) while (!accept(message))
        notify(message)
    }

    private fun notify(message: ByteArray) {
        for (start in message.indices step 20) {
            val chunk = message.copyOfRange(start, minOf(start + 20, message.size))
            main.post {
                characteristic.value = chunk
                app.onCharacteristicChanged(gatt, characteristic)
            }
        }
    }

    private fun nonce() = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
}

/*
 * Checks the frame layout: a 0x02, the message id and 0x00, then the escaped data, then 0x00 0x00
 * 0x03. Also checks that an encrypted frame decrypts back to the plain frame with the same key.
 */
package at.privatra.sdk.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BCBluetoothPayloadUtilTest {

    /**
     * Builds a ByteArray from Int literals, keeping only the low 8 bits of each.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun framesEscapeControlBytesAndUnescapeBackToTheData() {
        val data = bytes(0x01, 0x02, 0x10, 0x03, 0x10, 0x10, 0x41)
        val frame = BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.CRYPTO_REQUEST, data, true)
        // Each 0x02, 0x03 and 0x10 in the data gets a 0x10 in front of it, while 0x01 and 0x41
        // pass unchanged, so seven data bytes become twelve.
        assertArrayEquals(
            bytes(0x02, 0x70, 0x00, 0x01, 0x10, 0x02, 0x10, 0x10, 0x10, 0x03, 0x10, 0x10, 0x10, 0x10, 0x41, 0x00, 0x00, 0x03),
            frame)
        // Dropping three bytes at each end leaves the escaped data, which unescapes to the
        // original.
        assertArrayEquals(data, BCBluetoothPayloadUtil.unescapeBytes(frame.copyOfRange(3, frame.size - 3)))
        assertArrayEquals(bytes(0x02, 0x65, 0x00, 0x00, 0x00, 0x03),
            BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.DISCONNECT, null, false))
    }

    @Test
    fun encryptedFramesDecryptWithTheSameKeyAndLoseTheZeroPadding() {
        val key = ByteArray(32) { (it * 7).toByte() }
        val frame = BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.BARCODE_TRANSFER, "4711".toByteArray(), false)
        val sent = BCBluetoothPayloadUtil.encryptFrame(frame, key)
        // The sent form has one byte at each end around an escaped body, and only that body goes
        // to decryptFrame.
        val body = BCBluetoothPayloadUtil.unescapeBytes(sent.copyOfRange(1, sent.size - 1))
        assertArrayEquals(frame, BCBluetoothPayloadUtil.decryptFrame(body, key))
    }
}

/*
 * Extends the base codec with two custom types: one tag byte comes before each value, and its
 * single field follows as a list through the base encoder.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class WakelockPlusCodec : wc.w_2() {
  override fun f(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // Tag 129 builds a ToggleMessage and tag 130 a CallbackErrorHelper from the first list
      // element; a payload that is not a list gives null, and other tags go to the base decoder.
      129.toByte() -> {
        (e(buffer) as? List<Any?>)?.let {
          ToggleMessage(
            enable = it[0] as Boolean?
          )
        }
      }
      130.toByte() -> {
        (e(buffer) as? List<Any?>)?.let {
          CallbackErrorHelper(
            it[0] as Boolean?
          )
        }
      }
      else -> super.f(type, buffer)
    }
  }
  override fun k(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is ToggleMessage -> {
        stream.write(129)
        k(stream, listOf(
          value.enable
        ))
      }
      is CallbackErrorHelper -> {
        stream.write(130)
        k(stream, listOf(
          value.enabled
        ))
      }
      else -> super.k(stream, value)
    }
  }
}

/*
 * Adapts several byte sinks to java.io.OutputStream, with kind deciding how target is cast: 0 to
 * c, 1 to r_2, 2 to an okio Lib__Buffer, 3 to t.g, and any other kind, including 4 from the
 * no-argument constructor, to a java.security.Signature whose exceptions are rethrown as
 * Lib__OperatorStreamException. Kinds 1 and 3 refuse writes once their c field is set and call a()
 * or emitCompleteSegments after each write; close and flush reach only those two targets.
 */
package streams

import at.privatra.sdk.token.libraries.com.squareup.okio.Lib__Buffer
import at.privatra.sdk.token.libraries.org.spongycastle.operator.Lib__OperatorStreamException

import java.io.IOException
import java.io.OutputStream
import java.security.Signature
import java.security.SignatureException

class SinkOutputStream : OutputStream {
  /**
   * The no-argument constructor leaves this null, so a Signature must be assigned before the first
   * write.
   */
  @JvmField
  var target: Any? = null
  @JvmField
  val kind: Int

  constructor() {
    kind = 4
  }

  constructor(target: Any?, kind: Int) {
    this.target = target
    this.kind = kind
  }

  override fun close() {
    when (kind) {
      0, 2 -> return

      1 -> {
        (target as r_2).close()
        return
      }

      3 -> {
        (target as t.g).close()
        return
      }

      else -> super.close()
    }
  }

  override fun flush() {
    when (kind) {
      // A set c skips flushing silently, whereas write throws.
      1 -> if (!(target as r_2).c) {
        (target as r_2).flush()
      } else Unit

      3 -> if (!(target as t.g).c) {
        (target as t.g).flush()
      } else Unit

      0, 2 -> return
      else -> super.flush()
    }
  }

  override fun toString(): String {
    return when (kind) {
      0, 1, 2, 3 -> "${target}.outputStream()"
      else -> super.toString()
    }
  }

  override fun write(data: ByteArray, offset: Int, byteCount: Int) {
    when (kind) {
      0 -> {
        (target as c).i(data, offset, byteCount)
        return
      }

      1 -> {
        val b1 = target as r_2
        if (b1.c) {
          throw IOException("closed")
        }
        val b = b1.b
        b.i(data, offset, byteCount)
        b1.a()
        return
      }

      3 -> {
        val b1 = target as t.g
        if (b1.c) {
          throw IOException("closed")
        }
        val b = b1.a
        b.write(data, offset, byteCount)
        b1.emitCompleteSegments()
        return
      }

      2 -> {
        (target as Lib__Buffer).write(data, offset, byteCount)
        return
      }
      else -> try {
        (target as Signature).update(data, offset, byteCount)
        return
      } catch (e: SignatureException) {
        // The SignatureException is kept as the cause, and its message is appended to the fixed
        // prefix.
        throw Lib__OperatorStreamException("exception in content signer: ${e.message}", e)
      }
    }
  }

  /**
   * Kinds other than 4 fall to OutputStream.write(byte[]), which calls the offset-based write with
   * offset 0 and the full length.
   */
  override fun write(data: ByteArray) {
    when (kind) {
      4 -> try {
        (target as Signature).update(data)
        return
      } catch (e: SignatureException) {
        throw Lib__OperatorStreamException("exception in content signer: ${e.message}", e)
      }

      else -> super.write(data)
    }
  }

  override fun write(b: Int) {
    when (kind) {
      0 -> {
        (target as c).j(b)
        return
      }

      1 -> {
        val b1 = target as r_2
        if (b1.c) {
          throw IOException("closed")
        }
        // toByte keeps the low 8 bits, as write(int) requires: 0x1FF becomes byte -1 and is
        // widened back to Int -1.
        b1.b.j(b.toByte().toInt())
        b1.a()
        return
      }

      3 -> {
        val b1 = target as t.g
        if (b1.c) {
          throw IOException("closed")
        }
        b1.a.writeByte(b.toByte().toInt())
        b1.emitCompleteSegments()
        return
      }

      2 -> {
        (target as Lib__Buffer).writeByte(b.toByte().toInt())
        return
      }

      else -> try {
        (target as Signature).update(b.toByte())
        return
      } catch (e: SignatureException) {
        throw Lib__OperatorStreamException("exception in content signer: ${e.message}", e)
      }
    }
  }
}

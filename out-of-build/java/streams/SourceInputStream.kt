/*
 * Adapts byte sources to java.io.InputStream, with kind deciding how source is cast: 0 to c, 1 to
 * s_2, 2 to an okio Lib__Buffer, and any other kind to t.h_2. Kinds 0 and 2 read only what their
 * buffer already holds and ignore close. Kind 1 and the default throw IOException("closed") once c
 * is set. When their buffer is empty, they first request up to 8192 bytes, through a.y for kind 1
 * or b.read otherwise.
 */
package streams

import at.privatra.sdk.token.libraries.com.squareup.okio.Lib__Buffer

import java.io.IOException
import java.io.InputStream
import java.nio.channels.ReadableByteChannel

import app.messages.oa_2

/**
 * source is typed as ReadableByteChannel yet cast per kind on every call, so a mismatched pair
 * fails with ClassCastException at first use.
 */
class SourceInputStream(@JvmField val source: ReadableByteChannel, @JvmField val kind: Int) : InputStream() {

    /**
     * Counts only bytes already buffered, without reading upstream, clamped to Int range:
     * 3,000,000,000 buffered bytes report 2147483647.
     */
    override fun available(): Int {
        return when (kind) {
            0 -> minOf((source as c).b, Int.MAX_VALUE.toLong()).toInt()
            1 -> {
                val bufferedSource = source as s_2
                if (bufferedSource.c) {
                    throw IOException("closed")
                }
                minOf(bufferedSource.b.b, Int.MAX_VALUE.toLong()).toInt()
            }
            2 -> minOf((source as Lib__Buffer).b_2, 2147483647L).toInt()
            else -> {
                val bufferedSource = source as t.h_2
                if (bufferedSource.c) {
                    throw IOException("closed")
                }
                minOf(bufferedSource.a.b_2, 2147483647L).toInt()
            }
        }
    }

    override fun close() {
        when (kind) {
            0, 2 -> {}
            1 -> (source as s_2).close()
            else -> (source as t.h_2).close()
        }
    }

    override fun read(): Int {
        return when (kind) {
            0 -> {
                val buffer = source as c
                // Masking with 0xff maps a signed byte to 0..255, so a byte of -1 reads as 255 and
                // -1 is left to mean end of data.
                if (buffer.b > 0L) buffer.readByte().toInt() and 0xff else -1
            }
            1 -> {
                val bufferedSource = source as s_2
                if (bufferedSource.c) {
                    throw IOException("closed")
                }
                val buffer = bufferedSource.b
                // A single refill is tried only when the buffer is empty; a -1 from it returns -1,
                // otherwise one byte comes from the buffer.
                if (buffer.b == 0L && bufferedSource.a.y(buffer, 8192L) == -1L) -1 else buffer.readByte().toInt() and 0xff
            }
            2 -> {
                val buffer = source as Lib__Buffer
                if (buffer.b_2 > 0L) buffer.readByte().toInt() and 0xff else -1
            }
            else -> {
                val bufferedSource = source as t.h_2
                if (bufferedSource.c) {
                    throw IOException("closed")
                }
                val buffer = bufferedSource.a
                if (buffer.b_2 == 0L && bufferedSource.b.read(buffer, 8192L) == -1L) -1 else buffer.readByte().toInt() and 0xff
            }
        }
    }

    override fun read(sink: ByteArray, offset: Int, byteCount: Int): Int {
        return when (kind) {
            0 -> (source as c).read(sink, offset, byteCount)
            1 -> {
                val bufferedSource = source as s_2
                if (bufferedSource.c) {
                    throw IOException("closed")
                }
                oa_2.b(sink.size.toLong(), offset.toLong(), byteCount.toLong())
                val buffer = bufferedSource.b
                // At most one refill per call, so fewer than byteCount bytes can come back even if
                // upstream has more.
                if (buffer.b == 0L && bufferedSource.a.y(buffer, 8192L) == -1L) -1 else buffer.read(sink, offset, byteCount)
            }
            2 -> (source as Lib__Buffer).read(sink, offset, byteCount)
            else -> {
                val bufferedSource = source as t.h_2
                if (bufferedSource.c) {
                    throw IOException("closed")
                }
                t.l_2.b(sink.size.toLong(), offset.toLong(), byteCount.toLong())
                val buffer = bufferedSource.a
                if (buffer.b_2 == 0L && bufferedSource.b.read(buffer, 8192L) == -1L) -1 else buffer.read(sink, offset, byteCount)
            }
        }
    }

    override fun toString(): String {
        return when (kind) {
            0 -> "${source}.inputStream()"
            1 -> "${source}.inputStream()"
            2 -> "${source}.inputStream()"
            else -> "${source}.inputStream()"
        }
    }
}

/*
 * Acts as a callback over (header id, data size) for a zip entry's extra fields, reading only the
 * extended timestamp field and ignoring every other id. Any times present are written into shared
 * refs, which the caller reads once the extras have been walked.
 */
package app.zip

import java.io.IOException
import kotlin.jvm.internal.Ref
import okio.RealBufferedSource

class ExtendedTimestampParser(
    private val source: RealBufferedSource,
    private val modifiedTime: Ref.ObjectRef<Long?>,
    private val accessTime: Ref.ObjectRef<Long?>,
    private val createTime: Ref.ObjectRef<Long?>,
) : (Int, Long) -> Unit {
    override fun invoke(headerId: Int, dataSize: Long) {
        if (headerId == 0x5455) { // extended timestamp
            if (dataSize < 1) throw IOException("bad zip: extended timestamp extra too short")
            source.require(1L)
            // The low three flag bits say which times follow, in the order modified, access,
            // create; higher bits are ignored.
            val flags = source.buffer.readByte().toInt()
            val hasModifiedTime = (flags and 1) == 1
            val hasAccessTime = (flags and 2) == 2
            val hasCreateTime = (flags and 4) == 4

            // The extra should store as least as many fields as flags specify.
            var requiredSize: Long = 1 + (if (hasModifiedTime) 4 else 0)
            requiredSize += if (hasAccessTime) 4 else 0
            requiredSize += if (hasCreateTime) 4 else 0
            // Example: flags 0b101 needs 1 + 4 + 4 = 9 bytes, so a data size of 5 throws.
            if (dataSize < requiredSize) {
                throw IOException("bad zip: extended timestamp extra too short")
            }

            if (hasModifiedTime) {
                // Each time is a signed little-endian 32-bit count of seconds, turned into
                // milliseconds through a Long multiply so it cannot overflow Int.
                modifiedTime.element = source.readIntLe() * 1000L
            }

            if (hasAccessTime) {
                accessTime.element = source.readIntLe() * 1000L
            }

            if (hasCreateTime) {
                createTime.element = source.readIntLe() * 1000L
            }
        }
    }
}

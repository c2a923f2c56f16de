/*
 * Acts as a callback over extra fields that handles only the zip64 field (id 1). A shared flag
 * allows that field once per parse, and its size is checked against the caller's expected length.
 * Each size or offset still holding 0xffffffffL is then replaced by a 64-bit value read from the
 * field.
 */
package app.zip

import java.io.IOException
import kotlin.jvm.internal.Ref
import okio.RealBufferedSource

class Zip64ExtraParser(
    private val seenZip64: Ref.BooleanRef,
    private val extraLength: Long,
    private val uncompressedSize: Ref.LongRef,
    private val source: RealBufferedSource,
    private val compressedSize: Ref.LongRef,
    private val localHeaderOffset: Ref.LongRef,
) : (Int, Long) -> Unit {
    override fun invoke(headerId: Int, dataSize: Long) {
        if (headerId == 1) { // zip64 extended information extra field
            if (seenZip64.element) throw IOException("bad zip: zip64 extra repeated")
            seenZip64.element = true
            if (dataSize < extraLength) throw IOException("bad zip: zip64 extra too short")

            // Values are read in the order uncompressed, compressed, offset, and only for fields
            // holding 0xffffffffL, so which values the record holds depends on the header's
            // saturated fields.
            uncompressedSize.element = if (uncompressedSize.element == 0xffffffffL) {
                source.readLongLe()
            } else {
                uncompressedSize.element
            }

            compressedSize.element = if (compressedSize.element == 0xffffffffL) {
                source.readLongLe()
            } else {
                compressedSize.element
            }

            localHeaderOffset.element = if (localHeaderOffset.element == 0xffffffffL) {
                source.readLongLe()
            } else {
                localHeaderOffset.element
            }
        }
    }
}

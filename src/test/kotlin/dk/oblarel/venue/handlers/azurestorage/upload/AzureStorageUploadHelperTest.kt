/*
 * Pins down AzureStorageUploadHelper's chunking. chunkFactory cuts a length into consecutive,
 * inclusive byte ranges of 4,000,000 bytes, or of a given size, and readChunk reads one range from
 * a stream and fails when the stream runs short.
 */
package dk.oblarel.venue.handlers.azurestorage.upload

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AzureStorageUploadHelperTest {

    @Test
    fun splitsIntoInclusiveFourMillionByteRangesWithARemainder() {
        // 10,000,000 bytes give two full chunks and a remainder of 2,000,000 bytes, with indices 0
        // to 2.
        val chunks = AzureStorageUploadHelper.chunkFactory(10_000_000)

        assertEquals(
            listOf(
                AzureStorageUploadHelperChunk(0, 0, 3_999_999),
                AzureStorageUploadHelperChunk(1, 4_000_000, 7_999_999),
                AzureStorageUploadHelperChunk(2, 8_000_000, 9_999_999)),
            chunks)
        // size() counts an inclusive range, end - start + 1, so 4,000,000 + 4,000,000 + 2,000,000
        // add back to the full length.
        assertEquals(10_000_000, chunks.sumOf { it.size() })
    }

    @Test
    fun exactMultiplesSmallFilesAndEmptyContent() {
        assertEquals(listOf(AzureStorageUploadHelperChunk(0, 0, 3_999_999)), AzureStorageUploadHelper.chunkFactory(4_000_000))
        assertEquals(listOf(AzureStorageUploadHelperChunk(0, 0, 9)), AzureStorageUploadHelper.chunkFactory(10))
        // A length of 0 gives no chunks at all.
        assertTrue(AzureStorageUploadHelper.chunkFactory(0).isEmpty())
    }

    @Test
    fun readsChunksInOrderAndFailsOnAShortStream() {
        val content = ByteArray(10) { it.toByte() }
        // A chunk size of 4 over 10 bytes gives the ranges 0-3, 4-7 and 8-9.
        val chunks = AzureStorageUploadHelper.chunkFactory(content.size, 4)
        val stream = ByteArrayInputStream(content)

        // Reading the chunks in order from one stream works only if each read consumes exactly its
        // own range.
        val read = chunks.map { AzureStorageUploadHelper.readChunk(stream, it) }

        assertArrayEquals(content, read.reduce { a, b -> a + b })
        val failure = runCatching {
            AzureStorageUploadHelper.readChunk(ByteArrayInputStream(ByteArray(2)), chunks[0])
        }.exceptionOrNull()
        // Two bytes cannot fill the first 4-byte chunk, so readChunk throws IllegalStateException.
        assertTrue(failure is IllegalStateException)
    }
}

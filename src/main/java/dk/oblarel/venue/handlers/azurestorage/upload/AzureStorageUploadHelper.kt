package dk.oblarel.venue.handlers.azurestorage.upload

import java.io.InputStream
import kotlin.math.floor

import timber.log.Timber

class AzureStorageUploadHelper {

    companion object {
        // 4 million bytes
        const val CHUNK_SIZE_IN_BYTES: Int = 4000000

        /**
         * Splits into inclusive ranges, e.g. 10,000,000 bytes gives 0-3999999, 4000000-7999999,
         * 8000000-9999999 with ids 0, 1, 2. Zero length gives an empty list.
         */
        fun chunkFactory(contentLength: Int, chunkSize: Int = CHUNK_SIZE_IN_BYTES): List<AzureStorageUploadHelperChunk> {
            val chunks = mutableListOf<AzureStorageUploadHelperChunk>()
            var offset = 0
            var lastChunkIndex = 0
            val numberOfChunks = floor(contentLength.toDouble() / chunkSize).toInt()

            // Loop over all integer multiples of the chunkSize
            for (i in 0 until numberOfChunks) {
                chunks.add(AzureStorageUploadHelperChunk(i, offset, offset + (chunkSize - 1)))
                offset += chunkSize
                lastChunkIndex = i
            }

            // Calculate the remaining bytes
            val remainderBytes = (contentLength.toDouble() % chunkSize).toInt()

            // If the initial split gave no chunks, but we ned to upload bytes, make the remainder chunk the first and
            // only chunk
            when  {
                // Needed because lastChunkIndex stays 0 when the loop never runs, so the next branch
                // would number this chunk 1.
                numberOfChunks == 0 && remainderBytes > 0 -> chunks.add(AzureStorageUploadHelperChunk(0, 0, remainderBytes - 1))
                remainderBytes > 0 -> chunks.add(AzureStorageUploadHelperChunk(lastChunkIndex + 1, offset, offset + (remainderBytes - 1)))
            }

            return chunks
        }

        fun readChunk(reader: InputStream, chunk: AzureStorageUploadHelperChunk): ByteArray {
            val chunkBytes = ByteArray(chunk.size())
            var bytesRead = 0

            try {
                val readerAvailable = reader.available()
                val chunkSize = chunk.size()

                // Reads from the stream's current position, not startByte, so chunks must be read
                // in order; reaching the end of the stream early throws below.
                while (bytesRead < chunk.size()) {
                    val n = reader.read(chunkBytes, bytesRead, chunk.size() - bytesRead)
                    if (n < 0) break
                    bytesRead += n
                }
            } catch (e: Exception) {
                Timber.e(e)
                throw e
            }

            if (bytesRead != chunk.size())
                throw IllegalStateException("Unable to read ${chunk.size()} bytes - only read $bytesRead")

            return chunkBytes
        }
    }
}

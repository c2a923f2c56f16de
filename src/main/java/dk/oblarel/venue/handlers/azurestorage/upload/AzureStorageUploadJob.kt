package dk.oblarel.venue.handlers.azurestorage.upload

import dk.oblarel.venue.handlers.azurestorage.AzureStorageRestHandler

import java.io.InputStream

class AzureStorageUploadJob(val chunks: List<AzureStorageUploadHelperChunk>) {

    var progressBytes = 0
        private set

    var progressPercent = 0.0
        private set

    /**
     * Chunks are read one after another from reader, so chunks must be in stream order.
     */
    suspend fun startUploadJob(filename: String, reader: InputStream, onProgress: (Double) -> Unit): Boolean {
        val percentIncrements = 100.toDouble() / chunks.size

        chunks.forEach { chunk ->

            val chunkBytes = AzureStorageUploadHelper.readChunk(reader, chunk)

            val uploadSuccess = AzureStorageRestHandler.uploadFileChunk(filename, chunkBytes, chunk.startByte, chunk.endByte)

            if (!uploadSuccess) {
                // UPLOADFILE_ERROR_PROGRESS marks failure; returning here ends the whole job, leaving later chunks
                // unread.
                onProgress(AzureStorageRestHandler.UPLOADFILE_ERROR_PROGRESS)
                return false
            }

            chunk.uploadComplete = true
            this.progressBytes += chunk.size()
            this.progressPercent += percentIncrements
            onProgress(this.progressPercent)
        }

        return true
    }
}

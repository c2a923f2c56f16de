/*
 * Holds one byte range of an upload and a mutable completion flag.
 */
package dk.oblarel.venue.handlers.azurestorage.upload

data class AzureStorageUploadHelperChunk(
        val id: Int,
        val startByte: Int,
        val endByte: Int,
        var uploadComplete: Boolean = false)

fun AzureStorageUploadHelperChunk.size(): Int {
    /**
     * Both ends are inclusive, so 0..3999999 gives 4000000.
     */
    return this.endByte - this.startByte + 1
}

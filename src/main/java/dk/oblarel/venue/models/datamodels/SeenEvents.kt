package dk.oblarel.venue.models.datamodels

/**
 * The ids of the events the ticket tab has shown, kept in Cache/SeenEvents.
 */
class SeenEvents(private val seenIds: List<String> = listOf()) {
    fun getSeenIds(): List<String> = seenIds
}

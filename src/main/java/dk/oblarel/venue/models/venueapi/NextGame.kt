package dk.oblarel.venue.models.venueapi

/**
 * The club's next game; startTime is ISO 8601 (utils.DateUtil).
 */
data class NextGame(val title: String, val startTime: String)

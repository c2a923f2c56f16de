package dk.oblarel.venue.models.venueapi

/**
 * A count-down card towards endTime, ISO 8601 (utils.DateUtil).
 */
data class CountDown(val title: String, val endTime: String)

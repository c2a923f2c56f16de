package dk.oblarel.venue.models.venueapi

/**
 * An event (game) the customer holds a ticket for; startTime is ISO 8601 (utils.DateUtil).
 */
data class Event(val id: String, val title: String, val startTime: String?)

package dk.oblarel.venue.models.venueapi

/**
 * A page of club text (imprint, about, terms) as the venue API returns it.
 */
data class WebContent(val label: String, val content: String)

package dk.oblarel.venue.models.venueapi

/**
 * The venue login token, sent as a bearer token.
 */
data class Token(val token: String)

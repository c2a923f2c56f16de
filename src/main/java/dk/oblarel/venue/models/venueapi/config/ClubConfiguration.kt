package dk.oblarel.venue.models.venueapi.config

/**
 * One club the app can show, as the venue API lists it. logoList is the URL of the club's logo.
 */
data class ClubConfiguration(
    val venueId: String,
    val name: String,
    val logoList: String?)

package dk.oblarel.venue.models.venueapi

/**
 * The three web contents of the selected club; a page the API did not deliver is null.
 */
data class WebContentContainer(val impress: WebContent?, val about: WebContent?, val terms: WebContent?)

package dk.oblarel.venue.models.venueapi.base

/**
 * An item of the venue API that carries the server's id.
 */
open class BaseItem {
    var id: String? = null
}

/*
 * An entry in CustomerProducts' events list, holding only a name.
 */
package dk.oblarel.venue.models.venueapi

data class CustomerEvents(val name: String)

/*
 * Carries a single name; as a data class it compares by value.
 */
package dk.oblarel.venue.models.venueapi

data class Product(val name: String)

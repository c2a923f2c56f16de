/*
 * Title and nullable body of a news item, shown by NewsViewHolder.
 */
package dk.oblarel.venue.models.venueapi

data class News(val title: String, val body: String?)

/*
 * Pairs a category name with an image string, extending BaseItem.
 */
package dk.oblarel.venue.models.venueapi

import dk.oblarel.venue.models.venueapi.base.BaseItem

data class SellableCategory(val name: String, val image: String): BaseItem()

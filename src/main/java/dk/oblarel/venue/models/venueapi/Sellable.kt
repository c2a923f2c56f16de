/*
 * Shop item with a name, nullable price and image; its inherited id stays outside equals and copy.
 */
package dk.oblarel.venue.models.venueapi

import dk.oblarel.venue.models.venueapi.base.BaseItem

data class Sellable(val name: String, val price: String?, val image: String?) : BaseItem()

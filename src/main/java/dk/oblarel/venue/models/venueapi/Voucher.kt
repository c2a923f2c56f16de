package dk.oblarel.venue.models.venueapi

/**
 * A voucher of the club; codeIds are the codes the customer holds for it.
 */
data class Voucher(val id: String, val title: String, var codeIds: List<String>?)

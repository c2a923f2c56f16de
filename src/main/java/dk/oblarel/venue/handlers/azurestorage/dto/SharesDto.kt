package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * The answer to listing the shares; an account without shares has no Shares element.
 */
@Root(name = "EnumerationResults", strict = false)
data class SharesDto(
    @field:ElementList(name = "Shares", required = false)
    var shares: ArrayList<ShareDto> = ArrayList()
)

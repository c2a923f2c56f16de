/*
 * A share's Properties element from a listing; only Last-Modified is read, as text.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Properties", strict = false)
data class SharePropertiesDto(
    @field:Element(name = "Last-Modified", required = false)
    var lastModified: String? = null
)

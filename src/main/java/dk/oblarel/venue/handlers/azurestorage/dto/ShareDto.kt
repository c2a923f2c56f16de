/*
 * Holds a Share element's Name and Properties; the matching param annotations let Simple XML fill
 * the constructor.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="Share", strict=false)
data class ShareDto(
    @field:Element(name = "Name") @param:Element(name = "Name")
    val name: String,

    @field:Element(name="Properties") @param:Element(name="Properties")
    val properties: SharePropertiesDto
)

/*
 * Holds a Directory element's Name; strict false lets Simple XML skip other children.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Directory", strict = false)
data class DirectoryEntryDto(
    @field:Element(name = "Name")
    val name: String
)

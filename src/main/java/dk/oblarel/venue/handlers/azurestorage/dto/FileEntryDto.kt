/*
 * Holds a File element's Name and nested Properties; Simple XML rejects input missing either.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "File", strict = false)
data class FileEntryDto(
    @field:Element(name = "Name")
    val name: String,

    @field:Element(name = "Properties")
    val properties: FileEntryPropertiesDto
)

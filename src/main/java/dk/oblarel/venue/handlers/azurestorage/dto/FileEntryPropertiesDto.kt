/*
 * Keeps the Content-Length of a file's Properties as unparsed text, not a number.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Properties", strict = false)
data class FileEntryPropertiesDto(
    @field:Element(name = "Content-Length")
    val contentLength: String
)

/*
 * Reads one optional File and one optional Directory child of an Entries element; either is null
 * when missing.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Entries", strict = false)
data class EntriesDto(
        @field:Element(required = false, name = "File")
        val file: FileEntryDto?,

        @field:Element(required = false, name = "Directory")
        val directory: FileEntryDto?
)

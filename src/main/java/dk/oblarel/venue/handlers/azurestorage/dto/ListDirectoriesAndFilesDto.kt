/*
 * Maps an EnumerationResults listing: Marker, MaxResults and Prefix stay null when absent, Entries
 * wraps FileEntryDto children, and NextMarker elements sit inline without a wrapper.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * JvmOverloads adds a constructor without nextMarker, which then defaults to an empty list.
 */
@Root(name = "EnumerationResults", strict = false)
data class ListDirectoriesAndFilesDto @JvmOverloads constructor(
    @field:Element(required = false, name = "Marker")
    val marker:String?,

    @field:Element(required = false, name = "MaxResults")
    val maxResults:String?,

    @field:Element(required = false, name = "Prefix")
    val prefix:String?,

    @field:ElementList(name = "Entries")
    val entries:ArrayList<FileEntryDto>,

    @field:ElementList(inline = true, entry = "NextMarker", required = false)
    val nextMarker: ArrayList<String> = ArrayList()
)

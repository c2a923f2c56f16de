/*
 * Holds an error response's required Code and Message element texts.
 */
package dk.oblarel.venue.handlers.azurestorage.dto

import org.simpleframework.xml.Element

data class ErrorDto(
    @field:Element(name = "Code")
    val code:String,

    @field:Element(name = "Message")
    val message:String
)

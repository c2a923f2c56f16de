/*
 * Saves and loads one WebContentContainer through StorageHandler under the fixed key
 * "FILE_WEB_CONTENT". Whatever setWebContent stores last is what getWebContent returns.
 */
package dk.oblarel.venue.services.webcontent

import android.content.Context

import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.venueapi.WebContentContainer

class WebContentService {
    companion object {
        /**
         * Set the web content
         */
        fun setWebContent(context: Context, content: WebContentContainer){
            StorageHandler.getInstance(context).saveFile(WebContentContainer::class.java, content, "FILE_WEB_CONTENT")
        }

        /**
         * Get the web content
         */
        fun getWebContent(context: Context): WebContentContainer {
            // The key must stay identical to the one in setWebContent, or this reads a different
            // entry.
            return StorageHandler.getInstance(context).readFile(WebContentContainer::class.java, "FILE_WEB_CONTENT")
        }
    }
}

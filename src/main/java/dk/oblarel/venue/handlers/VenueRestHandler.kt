/*
 * Singleton for club-level calls, created on first use. It fetches the club list through an
 * enqueued Call and ResponseCallback, and web content through an Observable. Web content is asked
 * for under the venue id last given to updateSelectedClub; until then the logged-out venue id is
 * used.
 */
package dk.oblarel.venue.handlers

import android.content.Context

import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.WebContent
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration
import dk.oblarel.venue.services.configuration.ClubConfigurationService
import dk.oblarel.venue.services.webcontent.WebContentLabel

import io.reactivex.Observable

import retrofit2.Response

/**
 * Club-level calls of the venue API: the list of clubs and the selected club's web contents.
 */
class VenueRestHandler private constructor(context: Context) {

    private val mApi = IVenueApiInterface.create(context)
    private var mSelectedVenueId = ClubConfigurationService.LOGGED_OUT_SELECTED_CLUB_VENUE_ID

    fun updateSelectedClub(club: ClubConfiguration) {
        mSelectedVenueId = club.venueId
    }

    fun doGetWebcontent(label: WebContentLabel): Observable<Response<WebContent>> {
        // The label's enum name becomes the path segment.
        return mApi.getWebContent(mSelectedVenueId, label.name)
    }

    fun doGetClubConfigurations(context: Context, callback: OnGetResponseCallback<List<ClubConfiguration>>) {
        mApi.getClubConfigurations().enqueue(ResponseCallback(callback) { it.body() })
    }

    companion object {
        private var instance: VenueRestHandler? = null

        @JvmStatic
        fun getInstance(context: Context): VenueRestHandler {
            // The first caller's application context is kept for the life of the process.
            return instance ?: VenueRestHandler(context.applicationContext).also { instance = it }
        }
    }
}

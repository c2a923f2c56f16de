package dk.oblarel.venue.models.venueapi.config

/**
 * One club the app can show, as the venue API lists it. logoList is the URL of the club's logo; primaryColor a
 * colour string ("#RRGGBB"); tabs the main screen's tabs in order.
 */
data class ClubConfiguration(
    val venueId: String,
    val name: String,
    val logoList: String?,
    val primaryColor: String? = null,
    val videoRecorder: VideoRecorderConfig? = null,
    val tabs: List<TabConfiguration>? = null)

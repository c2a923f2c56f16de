package dk.oblarel.venue.models.venueapi

/**
 * One card of the home tab; the server sets one of the four parts.
 */
data class HomeElements(val nextgame: NextGame?, val countDown: CountDown?, val news: News?, val voucher: Voucher?)

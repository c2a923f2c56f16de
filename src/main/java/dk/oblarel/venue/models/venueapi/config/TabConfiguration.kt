package dk.oblarel.venue.models.venueapi.config

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * One tab of the main screen as the club configures it: type HOME, SHOP, TICKETS, WALLET, VOUCHERS or WEBVIEW,
 * its title, and the page of a WEBVIEW tab.
 */
@Parcelize
data class TabConfiguration(val type: String, val title: String, val url: String? = null) : Parcelable

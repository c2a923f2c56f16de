package dk.oblarel.venue.models.venueapi

/**
 * A push message of the club; sentTime and createdTime are "yyyy-MM-dd HH:mm:ss".
 */
class Message {
    var sentTime: String? = null
    var title: String? = null
    var body: String? = null
    var read: Boolean = false
    var deleted: Boolean = false
    var createdTime: String? = null
}

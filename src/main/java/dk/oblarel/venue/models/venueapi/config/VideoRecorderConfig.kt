package dk.oblarel.venue.models.venueapi.config

/**
 * The record button: timeLimit in seconds, shown within displayRelativeToGamestart minutes of game start.
 */
data class VideoRecorderConfig(val timeLimit: Int, val displayRelativeToGamestart: Int?)

package dk.oblarel.venue.services.webcontent

/**
 * The web contents a club publishes; the name is the label in the venue API's path.
 */
enum class WebContentLabel {
    Impressum,
    AboutApp,
    Terms
}

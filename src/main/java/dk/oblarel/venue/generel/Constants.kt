package dk.oblarel.venue.generel

class Constants {
    /**
     * How the user reached the main screen; passed as the LOGIN_TYPE extra.
     */
    enum class LoginType {
        TOKEN
    }
}

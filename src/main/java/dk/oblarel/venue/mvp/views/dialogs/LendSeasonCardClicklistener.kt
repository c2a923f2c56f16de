package dk.oblarel.venue.mvp.views.dialogs

/**
 * Answers the lend season card dialog's OK with the e-mail address entered.
 */
interface LendSeasonCardClicklistener {
    fun confirmLend(email: String)
}

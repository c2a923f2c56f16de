package at.privatra.sdk.ui.presentation.viewservices.review

/**
 * Asks the user for an in-app review of the host app.
 */
interface ReviewService {
    fun requestReview()
}

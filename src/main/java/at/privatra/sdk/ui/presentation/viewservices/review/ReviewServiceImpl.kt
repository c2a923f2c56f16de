/*
 * Builds a Play review manager from the activity held by the provider repository and asks it for a
 * review flow. When that request completes, the activity is read again, so the flow launches on
 * whichever activity is current then, not necessarily the one used to start the request.
 */
package at.privatra.sdk.ui.presentation.viewservices.review

import android.app.Activity

import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinComponent

import com.google.android.play.core.review.ReviewManagerFactory

class ReviewServiceImpl(private val providerRepository: ProviderRepository) : ReviewService, KoinComponent {
    /**
     * Shows an in-app review dialog.
     */
    override fun requestReview() {
        // Throws if either the context provider or its activity is null.
        val activity = providerRepository.contextProvider?.activity ?: throw Exception("Context provider provider not set!")
        val context = activity.applicationContext ?: activity
        val reviewManager = ReviewManagerFactory.create(context)
        val request = reviewManager.requestReviewFlow()
        // launch the review flow on the current activity once the request has finished
        request.addOnCompleteListener { task ->
            val currentActivity = providerRepository.contextProvider?.activity as? Activity
            // A failed request or a missing activity ends the flow silently, with no dialog and no
            // error.
            if (task.isSuccessful && currentActivity != null) {
                reviewManager.launchReviewFlow(currentActivity, task.result)
            }
        }
    }
}

/*
 * Holds the display values of one tutorial page for the page fragment. init copies them from a
 * page, and the private setters make init the only writer. Until init runs, every field is null.
 */
package at.privatra.sdk.ui.features.tutorial.page

import androidx.lifecycle.ViewModel

import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.token.BCTutorialPageButton

class TutorialPageViewModel : ViewModel() {
    var imageUrl: String? = null
        private set
    var title: String? = null
        private set
    var message: String? = null
        private set
    var textColor: Int? = null
        private set
    var titleColor: Int? = null
        private set
    var primaryButton: BCTutorialPageButton? = null
        private set
    var secondaryButton: BCTutorialPageButton? = null
        private set

    fun init(page: BCTutorialPage) {
        imageUrl = page.imageUrl
        title = page.title
        titleColor = page.titleColor
        message = page.message
        // The page's fontColor is kept as textColor, which the fragment applies to the message but
        // not the title.
        textColor = page.fontColor
        primaryButton = page.primaryButton
        secondaryButton = page.secondaryButton
    }
}

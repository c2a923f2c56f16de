/*
 * Tutorial models as the app receives them: colours are already colour ints or null, and button
 * actions enums or null. Pages and buttons are Parcelable, the wrapper is not.
 */
package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The tutorial: its pages in order.
 */
data class BCTutorial(val pages: List<BCTutorialPage>)

@Parcelize
data class BCTutorialPage(
    val imageUrl: String?,
    val title: String?,
    val titleColor: Int?,
    val message: String?,
    val fontColor: Int?,
    val primaryButton: BCTutorialPageButton?,
    val secondaryButton: BCTutorialPageButton?
) : Parcelable

@Parcelize
data class BCTutorialPageButton(
    val title: String?,
    val fontColor: Int?,
    val backgroundColor: Int?,
    val action: BCTutorialButtonAction?
) : Parcelable

enum class BCTutorialButtonAction { EXTERNAL_BROWSER, INTERNAL_BROWSER, SKIP, ONBOARDING, CONTINUE, RESTART }

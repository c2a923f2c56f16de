package at.privatra.sdk.token

/**
 * The tutorial: its pages in order.
 */
data class BCTutorial(val pages: List<BCTutorialPage>)

data class BCTutorialPage(
    val title: String?,
    val text: String?,
    val imageUrl: String?
)

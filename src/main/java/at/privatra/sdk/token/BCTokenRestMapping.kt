/*
 * Converts the server DTOs into the SDK's public models, turning the DTOs' free strings into enums
 * and colour ints. Unknown enum names and unreadable colours become null instead of failing, so
 * one bad field does not stop a tutorial, overlay or menu from mapping.
 */
package at.privatra.sdk.token

import android.graphics.Color
import java.util.LinkedList

// Server DTOs -> the SDK's models.

fun toBCLimit(dto: BCTokenDtoLimit): BCLimit = BCLimit(dto.amount, dto.used, dto.currency)

/**
 * Matches the constant name ignoring case, so "skip" finds SKIP; null or an unknown name gives
 * null.
 */
private inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
    name?.let { n -> enumValues<T>().firstOrNull { it.name.equals(n, ignoreCase = true) } }

/**
 * Color.parseColor throws IllegalArgumentException for strings it cannot read, such as "blue-ish";
 * that case and a null input both give null.
 */
private fun color(value: String?): Int? = try {
    value?.let { Color.parseColor(it) }
} catch (e: IllegalArgumentException) {
    null
}

private fun toBCOverlayButton(dto: BCTokenDtoButton?): BCOverlayButton? =
    dto?.let { BCOverlayButton(it.label, enumOrNull<BCOverlayAction>(it.action), it.url, enumOrNull<BCOverlayTarget>(it.target)) }

fun toBCOverlay(dto: BCTokenDtoOverlay): BCOverlay = BCOverlay(
    dto.title, dto.body, dto.imageUrl, dto.priority, enumOrNull<BCOverlayType>(dto.type),
    toBCOverlayButton(dto.primaryButton), toBCOverlayButton(dto.secondaryButton)
)

private fun toBCTutorialPageButton(dto: BCTokenDtoButton?): BCTutorialPageButton? =
    dto?.let { BCTutorialPageButton(it.label, color(it.fontColor), color(it.backgroundColor), enumOrNull<BCTutorialButtonAction>(it.action)) }

fun toBCTutorial(dto: BCTokenDtoTutorial): BCTutorial = BCTutorial(dto.pages.map {
    BCTutorialPage(
        it.imageUrl, it.title, color(it.titleColor), it.message, color(it.fontColor),
        toBCTutorialPageButton(it.primaryButton), toBCTutorialPageButton(it.secondaryButton)
    )
})

private fun toBCCardMenuSection(dto: BCTokenDtoCardMenuSection): BCCardMenuSection =
    BCCardMenuSection(
        dto.id, dto.displayName, dto.iconUrl,
        dto.items.mapTo(LinkedList()) {
            // Only "toggle", in any case, makes a toggle; null or any other type, such as "link",
            // becomes URL, and the last argument is always false.
            val type = if ("toggle".equals(it.type, ignoreCase = true)) BCCardMenuItemType.TOGGLE else BCCardMenuItemType.URL
            BCCardMenuSectionItem(it.iconUrl, it.url, it.title, it.subtitle, type, false)
        }
    )

fun toBCCardMenu(dto: BCTokenDtoCardMenu): BCCardMenu =
    BCCardMenu(dto.walletSection?.let { toBCCardMenuSection(it) }, dto.cardSections?.map { toBCCardMenuSection(it) })

package at.privatra.sdk.token

import java.util.LinkedList

// Server DTOs -> the SDK's models.

fun toBCLimit(dto: BCTokenDtoLimit): BCLimit = BCLimit(dto.amount, dto.used, dto.currency)

fun toBCOverlay(dto: BCTokenDtoOverlay): BCOverlay = BCOverlay(dto.title, dto.text, dto.imageUrl)

fun toBCTutorial(dto: BCTokenDtoTutorial): BCTutorial =
    BCTutorial(dto.pages.map { BCTutorialPage(it.title, it.text, it.imageUrl) })

private fun toBCCardMenuSection(dto: BCTokenDtoCardMenuSection): BCCardMenuSection =
    BCCardMenuSection(
        dto.id, dto.displayName, dto.iconUrl,
        dto.items.mapTo(LinkedList()) {
            val type = if ("toggle".equals(it.type, ignoreCase = true)) BCCardMenuItemType.TOGGLE else BCCardMenuItemType.URL
            BCCardMenuSectionItem(it.iconUrl, it.url, it.title, it.subtitle, type, false)
        }
    )

fun toBCCardMenu(dto: BCTokenDtoCardMenu): BCCardMenu =
    BCCardMenu(dto.walletSection?.let { toBCCardMenuSection(it) }, dto.cardSections?.map { toBCCardMenuSection(it) })

package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.token.BCCardMenuSectionItem

/**
 * Implementation of a [SettingsItem] for a section item
 */
internal class SettingsCellItem(val sectionItem: BCCardMenuSectionItem) : SettingsItem() {
}

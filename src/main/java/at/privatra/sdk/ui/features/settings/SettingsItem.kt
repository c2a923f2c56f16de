package at.privatra.sdk.ui.features.settings

/**
 * A row of the settings lists: a section header or one of its items.
 */
internal sealed class SettingsItem

/**
 * Header of a section: its name and the line below it.
 */
internal class SettingsHeaderItem(val title: String, val subtitle: String) : SettingsItem()

/*
 * Turns the card menu assigned by the fragment into settings rows and posts an event when a row
 * with a URL is chosen. cardItems and walletItems rebuild a fresh list on every read, each section
 * giving a header followed by its cells. The visibility getters hide a section whose menu part is
 * null. Every getter reads cardMenu, so none may run before it is assigned.
 */
package at.privatra.sdk.ui.features.settings

import android.app.Application
import android.view.View
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCLanguage
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiLanguage
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.provider.BCUICustomTextItem
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import java.util.LinkedList

/**
 * ViewModel for the settings fragment
 */
internal class BCUiSettingsViewModel(
    private val context: Application,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, which hasCardMenu
     * lets callers avoid.
     */
    lateinit var cardMenu: BCCardMenu

    /** True once cardMenu is assigned; the view model outlives a recreated fragment. */
    val hasCardMenu: Boolean
        get() = ::cardMenu.isInitialized

    val cardItems: LinkedList<SettingsItem>
        get() {
            val finalItems: LinkedList<SettingsItem> = LinkedList()
            cardMenu.cardSection?.let { sections ->
                sections.forEach { section ->
                    val title = section.displayName.orEmpty()
                    // Each card section gets its own header, whose placeholder text is formatted
                    // with the section's uniqueId, or with an empty string when that is null.
                    finalItems.add(SettingsHeaderItem(title, context.getCustomString(R.string.bcui_cardmenu_cardPlaceholder).format(section.uniqueId.orEmpty())))
                    section.items?.map { SettingsCellItem(it) }?.let { finalItems.addAll(it) }
                }
            }
            return finalItems
        }
    val walletItems: LinkedList<SettingsItem>
        get() {
            val finalItems: LinkedList<SettingsItem> = LinkedList()
            cardMenu.walletSection?.let {
                // Language comes from the first configured locale, uppercased to match an enum
                // name; an empty locale list or an unknown code throws and falls back to EN.
                val language = try {
                    BCUiLanguage.valueOf(
                        settingsRepository.locales[0]?.language?.uppercase() ?: BCLanguage.EN.name,
                    )
                } catch (e: Exception) {
                    BCUiLanguage.EN
                }
                // A custom wallet title from the provider wins; the section's displayName is used
                // only when there is no provider or no text.
                val title = providerRepository.customTextProvider?.getLocalizedCustomText(BCUICustomTextItem.bcui_settings_wallet_title, language)
                    ?: cardMenu.walletSection?.displayName.orEmpty()
                finalItems.add(SettingsHeaderItem(title, context.getCustomString(R.string.bcui_cardmenu_walletPlaceholder).format(cardMenu.walletSection?.uniqueId.orEmpty())))
            }
            // Cells are added after the header, so a present wallet section always starts with its
            // header row.
            cardMenu.walletSection?.let { section ->
                section.items?.map { SettingsCellItem(it) }?.let { finalItems.addAll(it) }
            }
            return finalItems
        }
    val cardSectionVisibility: Int
        get() = if (cardMenu.cardSection != null) View.VISIBLE else View.GONE

    val walletSectionVisibility: Int
        get() = if (cardMenu.walletSection != null) View.VISIBLE else View.GONE

    /**
     * A row without a URL posts nothing; a missing title falls back to the generic settings title.
     */
    fun onLoad(title: String?, url: String?) {
        url?.let {
            val finalTitle = title ?: context.getString(R.string.bcui_settings_title)
            notificationRepository.post(BCUiSettingsViewEventOnLoad(finalTitle, url))
        }
    }
}

package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.settings.SettingsRepository
import org.koin.core.component.get

/**
 * The SDK graph's members for code that is built outside it.
 */
internal object DependencyProvider : KoinComponent {
    val settingsRepository: SettingsRepository
        get() = get()
}

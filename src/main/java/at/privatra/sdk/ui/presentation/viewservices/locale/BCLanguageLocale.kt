package at.privatra.sdk.ui.presentation.viewservices.locale

import at.privatra.sdk.token.BCLanguage
import java.util.Locale

/**
 * The locale of a language the server knows.
 */
internal val BCLanguage.locale: Locale
    get() = Locale(name.lowercase())

package at.privatra.sdk.token

import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * The SDK's language for the app's preferred locales: German for "de", English for any other, German
 * when none is given.
 */
fun getCurrentLanguage(languages: List<Locale?>?): BCLanguage {
    val first = languages?.firstOrNull { it != null } ?: return BCLanguage.DE
    return if (first.language == "de") BCLanguage.DE else BCLanguage.EN
}

/**
 * The app's preferred locales as a locale list.
 */
fun getCurrentLocaleList(languages: List<Locale?>?): LocaleListCompat =
    LocaleListCompat.create(*(languages?.filterNotNull()?.toTypedArray() ?: emptyArray()))

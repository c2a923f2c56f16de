package at.privatra.sdk.ui.presentation.extensions

import at.privatra.sdk.ui.business.models.Currency
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Formats an amount specifically for the given [Currency] defined by the backend.
 * E.g. £ for GBP, $ for USD, ...
 *
 * @receiver by backend defined [Currency]
 *
 * @param amount in cents
 *
 * @return [String] representation of the input param
 */
fun Currency.formatAmount(amount: Int): String? = formatAmount(amount.toLong())

/**
 * Formats an amount specifically for the given [Currency] defined by the backend.
 * E.g. £ for GBP, $ for USD, ...
 *
 * @receiver by backend defined [Currency]
 *
 * @param amount in the main unit of the currency
 *
 * @return [String] representation of the input param
 */
fun Currency.formatAmount(amount: Float): String? = formatAmount((amount * 100f).toLong())

/**
 * Formats an amount specifically for the given [Currency] defined by the backend.
 * E.g. £ for GBP, $ for USD, ...
 *
 * @receiver by backend defined [Currency]
 *
 * @param amount in cents
 *
 * @return [String] representation of the input param
 */
fun Currency.formatAmount(amount: Long): String? {
    // Int.MIN_VALUE means no amount and returns null, including when it comes through the Int
    // overload.
    if (amount == Int.MIN_VALUE.toLong()) return null
    val locale = Locale.getDefault()
    // Austrian German is formatted with the German country settings
    var numberFormat: NumberFormat = NumberFormat.getCurrencyInstance(
        if (locale.language == "de" && locale.country == "AT") Locale(locale.language, "DE", locale.variant)
        else locale
    )
    // Zero prints without decimals, while other amounts always show two. For example, 1250 cents
    // prints as 12.50.
    numberFormat.minimumFractionDigits = if (amount == 0L) 0 else 2
    numberFormat.maximumFractionDigits = 2
    // getInstance throws for a code that is not a valid ISO 4217 currency code.
    val tempCurrency = java.util.Currency.getInstance(currencyCode)
    numberFormat.currency = tempCurrency

    // A backend symbol replaces the locale's currency symbol, but only when the format is a
    // DecimalFormat.
    val symbol = currencySymbol
    if (symbol != null && numberFormat is DecimalFormat) {
        val format = (numberFormat as DecimalFormat).decimalFormatSymbols
        format.currencySymbol = symbol
        numberFormat.decimalFormatSymbols = format
    }
    // Converts cents to main units, so 1999 becomes 19.99.
    val value = amount.toDouble() / 100
    return numberFormat.format(value)
}

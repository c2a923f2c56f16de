package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiPayableAccount

/**
 * The wallet's payment state for the host app: whether a payment can start, the current barcode
 * and the accounts it can pay with.
 */
interface BCUiCardProvider {
    val canPay: Boolean
    val currentBarcode: String?
    val currentContractId: String?
    val payableAccounts: List<BCUiPayableAccount>
    val currentPayableAccount: BCUiPayableAccount?
}

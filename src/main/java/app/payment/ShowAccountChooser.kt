/*
 * Shows the payable accounts as a generic chooser inside a bottom sheet.
 */
package app.payment

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest

/**
 * Each account is mapped to a chooser model in list order. An empty list still opens the sheet,
 * just with no entries.
 */
internal fun BCUiPaymentViewModel.showAccountChooser(payableAccounts: List<BCUiPayableAccount>) {
    val chooserView = GenericChooserFragment.createInstance(
        context.getString(R.string.bcui_prisaNo_accountchooserview_headline),
        payableAccounts.map { it.toGenericChooserModel() }
    )
    // The sheet carries the fixed tag TAG_MCOMMERCE_CARD_CHOOSER, and its content is set before
    // the navigation request is raised.
    BottomSheetModel(
        title = context.getString(R.string.bcui_general_accountchooserview_title),
        tag = "TAG_MCOMMERCE_CARD_CHOOSER"
    ).also {
        it.content = chooserView
        navigationSource.raise(
            BottomSheetNavigationRequest(
                it
            )
        )
    }
}

/*
 * Parcelable view of a vending machine for the UI, built from BCVendingMachine, with optional
 * products and currency.
 */
package at.privatra.sdk.ui.business.prisano

import android.os.Parcelable
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import kotlinx.parcelize.Parcelize

@Parcelize
data class VendingMachine(
    val id: String,
    val title: String,
    val products: List<BCVendingMachineProduct>? = null,
    val currency: String? = null
) : Parcelable

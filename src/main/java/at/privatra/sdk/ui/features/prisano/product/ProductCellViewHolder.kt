/*
 * Binds one vending-machine product to a list cell. A tap calls the supplied action with that
 * product. The description shows the price in the given currency, and Glide loads the product
 * image into the cell.
 */
package at.privatra.sdk.ui.features.prisano.product

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.databinding.BcuiCellProductBinding
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import at.privatra.sdk.ui.presentation.extensions.loadInto
import com.bumptech.glide.Glide

internal class ProductCellViewHolder(
    private val binding: BcuiCellProductBinding,
    private val currency: Currency
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(item: BCVendingMachineProduct, action: (BCVendingMachineProduct) -> Unit) {
        // The listener is replaced on every bind, so a recycled holder reports the product it
        // shows now, not an earlier one.
        itemView.setOnClickListener {
            action.invoke(item)
        }
        // Amount in minor units: whole part times 100 plus the decimal part
        binding.description.text = currency.formatAmount(item.amount * 100 + item.amountDecimal)

        Glide.get(binding.root.context)
            .loadInto(item.imageUrl, binding.image)
    }

    internal companion object {
        const val DEFAULT_VIEW_TYPE = 0
    }
}

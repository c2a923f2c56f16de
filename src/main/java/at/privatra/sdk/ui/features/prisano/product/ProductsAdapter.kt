/*
 * Supplies product cells to a RecyclerView. Each cell is inflated with a fixed height and wrapped
 * in a ProductCellViewHolder that shares one currency. It is then filled from the current list and
 * given the shared tap action. Replacing the list through update rebinds every cell.
 */
package at.privatra.sdk.ui.features.prisano.product

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.databinding.BcuiCellProductBinding

internal class ProductsAdapter(
    private var items: List<BCVendingMachineProduct>,
    private val currency: Currency,
    private val cellHeight: Int,
    private val action: (BCVendingMachineProduct) -> Unit
) : RecyclerView.Adapter<ProductCellViewHolder>() {

    fun update(items: List<BCVendingMachineProduct>) {
        this.items = items
        // No diffing is done, so all visible cells rebind and no item animations run.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ProductCellViewHolder, position: Int) {
        holder.bind(items[position], action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BcuiCellProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            .also { it.root.layoutParams.height = cellHeight }
            .run {
                ProductCellViewHolder(this, currency)
            }
}

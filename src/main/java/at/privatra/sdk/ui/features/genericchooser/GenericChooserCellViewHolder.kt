/*
 * Binds one chooser row. It sets the title, loads and shows the image only when imageUrl is
 * present, and reports taps by position.
 */
package at.privatra.sdk.ui.features.genericchooser

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.databinding.BcuiCellGenericChooserBinding
import at.privatra.sdk.ui.presentation.extensions.loadInto
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import com.bumptech.glide.Glide

internal class GenericChooserCellViewHolder(
    private val binding : BcuiCellGenericChooserBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        item : GenericChooserModel,
        action : (Int) -> Unit
    ) {
        // Reads adapterPosition when the click happens rather than when the row is bound. Clicks
        // are ignored while the row has no position, such as during removal.
        itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) action(adapterPosition) }
        binding.title.text = item.title
        item.imageUrl?.let { Glide.get(binding.root.context).loadInto(it, binding.image) }
        binding.image.setBooleanVisibility(item.imageUrl != null)
    }

    companion object {
        const val CELL_TYPE = 0
    }
}

/*
 * Shows a settings section header's title and subtitle in a recycled row.
 */
package at.privatra.sdk.ui.features.settings

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.databinding.BcuiCellSettingsHeaderBinding

internal class SettingsHeaderViewHolder(
    private val binding: BcuiCellSettingsHeaderBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(item: SettingsHeaderItem?) {
        // A null item blanks both texts.
        binding.title.text = item?.title
        binding.subtitle.text = item?.subtitle
    }
}

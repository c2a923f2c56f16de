/*
 * Shows a flat list of settings rows as header or cell views, mapping each item's subtype to a
 * view type and back to a matching view holder. Only cell holders receive the click action. update
 * replaces the whole list and redraws every row.
 */
package at.privatra.sdk.ui.features.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.databinding.BcuiCellSettingsBinding
import at.privatra.sdk.ui.databinding.BcuiCellSettingsHeaderBinding
import java.util.LinkedList

/**
 * Adapter implementation for settings header and cell items
 */
internal class SettingsAdapter(
    var items: LinkedList<SettingsItem>,
    private val action: (String?, String?) -> Unit,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val HEADER = 0
        const val CELL = 1
    }

    override fun getItemCount() = items.count()

    override fun getItemViewType(position: Int): Int {
        // Used as an expression without else, this when compiles only while these two are the only
        // subtypes of SettingsItem.
        return when (items[position]) {
            is SettingsHeaderItem -> HEADER
            is SettingsCellItem -> CELL
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // A header bind passes null if the cast fails, while a cell bind casts strictly and
            // throws on a mismatch.
            HEADER -> (holder as? SettingsHeaderViewHolder)?.bind(items[position] as? SettingsHeaderItem)
            CELL -> (holder as? SettingsCellViewHolder)?.bind((items[position] as SettingsCellItem).sectionItem, action)
        }
    }

    /**
     * Any view type other than HEADER or CELL throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER -> {
                val binding = BcuiCellSettingsHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                )
                SettingsHeaderViewHolder(binding)
            }
            CELL -> {
                val binding = BcuiCellSettingsBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                )
                SettingsCellViewHolder(binding)
            }
            else -> throw Exception("Settings item view type not supported!")
        }
    }

    fun update(items: LinkedList<SettingsItem>) {
        this.items = items
        // Every row is rebound, with no per-item change animations.
        notifyDataSetChanged()
    }
}

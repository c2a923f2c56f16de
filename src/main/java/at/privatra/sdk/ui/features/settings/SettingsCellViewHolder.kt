package at.privatra.sdk.ui.features.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.token.BCCardMenuItemType
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.databinding.BcuiCellSettingsBinding
import com.bumptech.glide.Glide

/**
 * One settings item: a switch runs the item's action on each change; any other item runs its own
 * action when tapped, or else opens its URL through [action] (title, url).
 */
internal class SettingsCellViewHolder(
    private val binding: BcuiCellSettingsBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(item: BCCardMenuSectionItem, action: (String?, String?) -> Unit) {
        binding.title.text = item.title
        binding.subtitle.text = item.subtitle
        binding.subtitle.visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
        item.iconUrl?.let { Glide.with(binding.icon).load(it).into(binding.icon) }

        val isToggle = item.type == BCCardMenuItemType.TOGGLE
        binding.toggle.setOnCheckedChangeListener(null)
        binding.toggle.visibility = if (isToggle) View.VISIBLE else View.GONE
        binding.toggle.isChecked = item.isToggled
        if (isToggle) {
            binding.toggle.setOnCheckedChangeListener { _, checked ->
                item.isToggled = checked
                item.customActionBlock?.invoke()
            }
            binding.root.setOnClickListener { binding.toggle.toggle() }
        } else {
            binding.root.setOnClickListener {
                item.customActionBlock?.invoke() ?: action(item.title, item.url)
            }
        }
    }
}

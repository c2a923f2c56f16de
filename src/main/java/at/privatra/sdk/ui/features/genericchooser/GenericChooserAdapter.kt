/*
 * Feeds GenericChooserModel items into a RecyclerView. Each row inflates the generic chooser cell
 * binding and is filled by GenericChooserCellViewHolder, which passes the tapped row's position to
 * the action lambda.
 */
package at.privatra.sdk.ui.features.genericchooser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.databinding.BcuiCellGenericChooserBinding

internal class GenericChooserAdapter(
    private var items : List<GenericChooserModel>,
    private val action : (Int) -> Unit
) : RecyclerView.Adapter<GenericChooserCellViewHolder>() {

    override fun getItemCount() : Int = items.size

    fun update(items : List<GenericChooserModel>) {
        this.items = items
        // Replaces the whole list without diffing, so every visible row is rebound even if only
        // one item changed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder : GenericChooserCellViewHolder,
        position : Int
    ) {
        holder.bind(items[position], action)
    }

    override fun onCreateViewHolder(
        parent : ViewGroup,
        viewType : Int
    ) = BcuiCellGenericChooserBinding.inflate(LayoutInflater.from(parent.context), parent, false).let {
        GenericChooserCellViewHolder(it)
    }

}

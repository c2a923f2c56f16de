/*
 * Holds the chooser's title and items for the fragment, and posts a tapped row's position as a
 * selection notification.
 */
package at.privatra.sdk.ui.features.genericchooser

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import com.jakewharton.rxrelay2.BehaviorRelay

internal class GenericChooserViewModel(
    private val notificationRepository : NotificationRepository
) : ViewModel() {

    var title : String? = null
    /**
     * Starts empty so subscribers get an emission at once. Null passed to update also becomes
     * empty.
     */
    val items : BehaviorRelay<List<GenericChooserModel>> = BehaviorRelay.createDefault(emptyList())

    fun onSelected(position : Int) {
        notificationRepository.post(GenericChooserViewEventOnSelected(position))
    }

    fun update(items : List<GenericChooserModel>?) = this.items.accept(items ?: emptyList())
}

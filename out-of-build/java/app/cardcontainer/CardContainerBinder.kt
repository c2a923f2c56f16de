/*
 * Bundles three fragment jobs behind one no-argument callable picked by kind: 0 tears down the
 * pager by detaching the mediator and clearing both adapter references, 1 inflates the layout
 * binding unattached, and any other kind builds the view model.
 */
package app.cardcontainer

import app.messages.CardContainerViewModelFactory
import at.privatra.sdk.ui.databinding.BcuiFragmentCardContainerBinding
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment

class CardContainerBinder(
    private val fragment: CardContainerFragment,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                fragment.mediator?.detach()
                fragment.mediator = null
                fragment.binding.viewPager.adapter = null
                fragment.adapter = null
                // Kind 0 returns Unit so that every branch still yields Any.
                Unit
            }
            1 -> BcuiFragmentCardContainerBinding.inflate(fragment.layoutInflater, null, false)
            else -> CardContainerViewModelFactory.create(fragment)
        }
    }
}

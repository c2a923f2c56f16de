/*
 * Shows the payment screen's card area: it inflates its layout, places a card container fragment
 * in the pager slot and keeps the card header view in step with the repository's current card
 * header. The header subscription lives in a composite disposable that is filled in onViewCreated
 * and cleared in onDestroyView, tying it to the view's lifetime.
 */
package at.privatra.sdk.ui.features.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.databinding.BcuiFragmentCardBinding
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.android.inject

internal class BCUiCardFragmentImpl : BCUiCardFragment(), KoinComponent {

    companion object {
        fun createInstance(): BCUiCardFragment = BCUiCardFragmentImpl()
    }

    /**
     * Bound to the view lifecycle; onCreateView assigns the inflated binding, and the fallback
     * binds requireView(), which throws before a view exists.
     */
    var binding: BcuiFragmentCardBinding by viewLifecycleLazy {
        BcuiFragmentCardBinding.bind(requireView())
    }

    private val cardRepository: CardRepository by inject()

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentCardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view gets a fresh container;
        // commitAllowingStateLoss avoids an exception if state was already saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.cardPagerContainer, CardContainerFragment.createInstance())
            .commitAllowingStateLoss()
        // Each header of the current card gets a header view model of its own.
        disposables.add(
            cardRepository.getCurrentCardHeader()
                .map { CardHeaderViewModel(it.value as? CardHeaderModel) }
                .subscribeMain { binding.cardHeader.viewModel = it }
        )
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the composite usable for the next onViewCreated.
        disposables.clear()
        super.onDestroyView()
    }
}

/*
 * Hosts one card cell: it builds the cell's view, puts the configured loading fragment into the
 * loading container, and hands the card id from its arguments to CardCellViewModel. It then binds
 * every visibility flag and sub-model relay of that view model to the matching part of the layout.
 * Subscriptions are tied to the view's lifetime, and the composite holding them lives as long as
 * the fragment.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentCardCellBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class CardCellFragment : BCUiBaseFragment(), KoinComponent {
    /**
     * The lazy binding wraps the created view; onCreateView assigns the inflated binding directly,
     * so binding.root is available before requireView would work.
     */
    private var binding: BcuiFragmentCardCellBinding by viewLifecycleLazy {
        BcuiFragmentCardCellBinding.bind(requireView())
    }

    private val cardCellViewModel: CardCellViewModel by viewModel()

    private val providerRepository: ProviderRepository by inject()

    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied to the host activity here, before onCreateView inflates the layout.
        activity?.setTheme(R.style.BCUi_Theme)

        // Created here and disposed in onDestroy; subscriptions added in onViewCreated are
        // cleared in onDestroyView, so they last only as long as the view.
        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentCardCellBinding.inflate(inflater, container, false)

        // add loading view
        val style = if (context?.isDarkMode() == true) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
        val loadingViewProvider = providerRepository.loadingViewProvider
        // The cell cannot be built without a loading view: a missing provider, or a provider
        // returning null, throws here.
        val loadingFragment = loadingViewProvider?.getLoadingView(style)
            ?: throw Exception("Loading view provider provider not set!")
        // A fragment instance can be attached to only one manager, so an indicator that is already
        // added is left where it is and the container stays empty.
        if (!loadingFragment.isAdded) {
            val fragmentManager = childFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.loadingContainerCardCell, loadingFragment)
            // Committing with state loss does not throw if the host state was already saved; the
            // loading fragment may then be missing after a restore.
            fragmentTransaction.commitAllowingStateLoss()
        }
        return binding.root
    }

    override fun onDestroyView() {
        // clear disposes the view's subscriptions but keeps the composite usable, so the next
        // onViewCreated can add new ones.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // After dispose the composite is finished for good; this runs only once the fragment
        // itself is destroyed.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments initialize is never called, and every visibility relay keeps its
        // default of false.
        arguments?.let {
            bindData(it, cardCellViewModel)
        }

        // The relays are BehaviorRelays, so each subscription made for a recreated view first
        // receives the current value and restores the layout at once.
        disposables.add(cardCellViewModel.barcodeViewVisibility.subscribeMain {
            binding.barcodeContainer.visibility = if (it) View.VISIBLE else View.GONE
        })
        disposables.add(cardCellViewModel.barcodeViewModel.subscribeMain { barcodeViewModel ->
            binding.barcodeViewComponent.viewModel = barcodeViewModel
        })
        disposables.add(cardCellViewModel.cardInfoViewVisibility.subscribeMain {
            binding.cardInfoContainer.visibility = if (it) View.VISIBLE else View.GONE
        })
        disposables.add(cardCellViewModel.cardInfoViewModel.subscribeMain { cardInfoViewModel ->
            binding.cardInfoViewComponent.viewModel = cardInfoViewModel
        })
        disposables.add(cardCellViewModel.cardOverlayViewVisibility.subscribeMain {
            binding.cardOverlayView.visibility = if (it) View.VISIBLE else View.GONE
        })
        disposables.add(cardCellViewModel.cardOverlayViewModel.subscribeMain { cardOverlayViewModel ->
            binding.cardOverlayViewComponent.viewModel = cardOverlayViewModel
        })
        disposables.add(cardCellViewModel.paymentOverlayViewVisibility.subscribeMain {
            binding.paymentOverlayView.visibility = if (it) View.VISIBLE else View.GONE
        })
        disposables.add(cardCellViewModel.paymentOverlayViewModel.subscribeMain { overlayViewModel ->
            binding.overlayViewComponent.viewModel = overlayViewModel
        })
        disposables.add(cardCellViewModel.waitingViewVisibility.subscribeMain {
            // The waiting flag toggles the container that holds the loading fragment placed in
            // onCreateView.
            binding.loadingContainerCardCell.visibility = if (it) View.VISIBLE else View.GONE
        })
    }

    companion object {
        private const val EXTRA_CARD_ID = "EXTRA_CARD_ID"

        private fun bindData(bundle: Bundle, model: CardCellViewModel) {
            // A bundle without the card id throws rather than showing an empty cell.
            val cardId = bundle.getString(EXTRA_CARD_ID) ?: throw Exception("Card id not set!")
            model.initialize(cardId)
        }

        /**
         * The id stored here is read back by bindData in onViewCreated; Bundle(1) sizes the bundle
         * for that single entry.
         */
        fun createInstance(cardId: String): CardCellFragment {
            val fragment = CardCellFragment()
            val bundle = Bundle(1)
            bundle.putString(EXTRA_CARD_ID, cardId)
            fragment.arguments = bundle
            return fragment
        }
    }
}

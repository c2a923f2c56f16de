/*
 * Shows a vending machine's products as a three-column grid and forwards a tapped product to
 * ChooseProductViewModel.onSelected. createInstance stores the machine in the arguments bundle.
 * onViewCreated reads it back through bindData into the view model, and only then builds the grid
 * from the view model's products and currency. The adapter is created once the recycler view
 * reports its width, so each cell height can be a third of it.
 */
package at.privatra.sdk.ui.features.prisano.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.prisano.VendingMachine
import at.privatra.sdk.ui.databinding.BcuiFragmentChooseProductBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.setItemDecoration
import at.privatra.sdk.ui.presentation.extensions.width

import io.reactivex.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class ChooseProductFragmentImpl : ChooseProductFragment(), KoinComponent {

    private lateinit var disposables: CompositeDisposable
    /**
     * The first block removes the recycler view's adapter; the second builds the binding from the
     * fragment's current view with bind.
     */
    private var binding: BcuiFragmentChooseProductBinding by viewLifecycleLazy({
        binding.recyclerView.adapter = null
    }) { BcuiFragmentChooseProductBinding.bind(requireView()) }

    private val viewModel: ChooseProductViewModel by viewModel()

    /**
     * Initializers
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set on the host activity in onCreate, before onCreateView inflates this
        // fragment's layout.
        activity?.setTheme(R.style.BCUi_Theme)
        // Created in onCreate and disposed in onDestroy, so it follows the fragment's lifetime
        // rather than its view's.
        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentChooseProductBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before products and currency are read: both read the view model's lateinit
        // machine, which throws if initialize never ran, as when arguments are null.
        arguments?.let { bindData(it, viewModel) }

        binding.title.text = requireContext().getString(R.string.bcui_prisaNo_productchooserview_title)

        with(binding.recyclerView) {
            val products = viewModel.products
            layoutManager = GridLayoutManager(requireContext(), 3)
            // The 8 dp spacing is converted to pixels with dpToPx before it is passed on.
            setItemDecoration(3, context.dpToPx(8), false)
            // Example: a recycler view 1080 px wide gives 360 px cells; a null product list gives
            // an empty grid through orEmpty.
            width { width ->
                // square cells, three to a row
                adapter = ProductsAdapter(
                    currency = viewModel.currency,
                    items = products.orEmpty(),
                    cellHeight = width / 3,
                    action = { item ->
                        viewModel.onSelected(item)
                    }
                )
            }
        }
    }

    companion object {
        private const val EXTRA_MACHINE = "EXTRA_MACHINE"

        private fun bindData(bundle: Bundle, viewModel: ChooseProductViewModel) {
            // A missing machine entry throws, so the grid cannot be shown without one;
            // createInstance always stores it.
            val machine = bundle.getParcelable<VendingMachine>(EXTRA_MACHINE)
                ?: throw Exception("Vending machine menu not set!")
            viewModel.initialize(machine)
        }

        fun createInstance(machine: VendingMachine): ChooseProductFragment {
            val fragment = ChooseProductFragmentImpl()

            // Capacity of one, as only the machine is stored.
            val args = Bundle(1)
            args.putParcelable(EXTRA_MACHINE, machine)
            fragment.arguments = args

            return fragment
        }
    }
}

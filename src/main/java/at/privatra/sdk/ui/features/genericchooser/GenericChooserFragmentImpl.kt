/*
 * Implements the chooser screen. createInstance packs the title and items into fragment arguments,
 * and onCreate copies them once into the Koin view model. onViewCreated shows the title and
 * subscribes on the main thread to the view model's item relay, rebuilding the list on each
 * emission. Row taps go back to the view model as positions. The subscription lives in a
 * CompositeDisposable created in onCreate, so onCreate must run before any view exists.
 */
package at.privatra.sdk.ui.features.genericchooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentGenericChooserBinding
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setDivider
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject

internal class GenericChooserFragmentImpl : GenericChooserFragment(), KoinComponent {
    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_MODEL = "EXTRA_MODEL"

        fun createInstance(
            title : String,
            items : List<GenericChooserModel>?
        ) : GenericChooserFragment {
            val fragment = GenericChooserFragmentImpl()

            val bundle = Bundle(2)
            bundle.putString(EXTRA_TITLE, title)
            // A null list is stored as null. bindData then hands null to update, which turns it
            // into an empty list.
            bundle.putParcelableArrayList(EXTRA_MODEL, items?.let { ArrayList(it.toMutableList()) })
            fragment.arguments = bundle

            return fragment
        }

        private fun Bundle.bindData(viewModel : GenericChooserViewModel) {
            viewModel.title = getString(EXTRA_TITLE)
            viewModel.update(getParcelableArrayList<GenericChooserModel>(EXTRA_MODEL)?.toList())
        }
    }

    private val viewModel by viewModel<GenericChooserViewModel>()
    private val providerRepository by inject<ProviderRepository>()
    /**
     * Cleared with each view and disposed only with the fragment, so every recreated view can add
     * a fresh subscription.
     */
    private lateinit var disposables : CompositeDisposable
    private var binding by viewLifecycleLazy<BcuiFragmentGenericChooserBinding> {
        BcuiFragmentGenericChooserBinding.bind(requireView())
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
        // This runs once per fragment instance, so a list set later through update() is kept
        // when the view is recreated.
        arguments?.bindData(viewModel)
    }

    override fun onCreateView(
        inflater : LayoutInflater,
        container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View? {
        binding = BcuiFragmentGenericChooserBinding.inflate(inflater, container, false)
        // Dark mode selects the LIGHT indicator style and light mode the DARK one.
        val style = if (context?.isDarkMode() == true) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
        // Throws when no provider is set or it returns no view. An already-added loading fragment
        // is left in place.
        providerRepository.loadingViewProvider?.getLoadingView(style)?.let {
            if (!it.isAdded) {
                childFragmentManager.beginTransaction().replace(R.id.loadingContainer, it).apply { commitAllowingStateLoss() }
            }
        } ?: throw Exception("Loading view provider provider not set!")
        return binding.root
    }

    override fun onDestroyView() {
        // This only clears the subscriptions. A disposed CompositeDisposable would drop any later
        // subscription at once.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(
        view : View,
        savedInstanceState : Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding.title.text = viewModel.title
        // BehaviorRelay replays its latest list to each new subscriber, so a recreated view shows
        // the current items straight away.
        disposables.add(viewModel.items.subscribeMain { initialize(binding.recyclerView, it) })
    }

    private fun initialize(
        recyclerView : RecyclerView,
        items : List<GenericChooserModel>?
    ) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // For null the adapter is left as it is. Each non-null emission builds a new adapter.
        if (items != null) {
            recyclerView.adapter = GenericChooserAdapter(items) { viewModel.onSelected(it) }
        }
        recyclerView.setDivider(recyclerView.resources.getDimension(R.dimen.bcui_margin).toInt())
    }

    /**
     * Goes through the relay, so an attached view rebuilds its list and a later view starts with
     * these items.
     */
    override fun update(items : List<GenericChooserModel>) {
        viewModel.update(items)
    }
}

package at.privatra.sdk.ui.features.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentSettingsBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.LinkedList

internal class BCUiSettingsFragmentImpl : BCUiSettingsFragment(), KoinComponent {

    companion object {
        /**
         * Creates a new settings fragment for the given [BCCardMenu].
         */
        fun createInstance(cardMenu: BCCardMenu): BCUiSettingsFragment {
            // The menu's items carry their action blocks, so it stays with the fragment
            // instance rather than in its arguments.
            return BCUiSettingsFragmentImpl().apply { this.cardMenu = cardMenu }
        }

        /**
         * Throws when the card menu is missing, so a fragment not built through createInstance
         * fails once its view is created, unless the retained view model still holds the menu
         * (the system recreated the fragment, as on a rotation).
         */
        private fun bindData(cardMenu: BCCardMenu?, model: BCUiSettingsViewModel) {
            if (cardMenu == null && model.hasCardMenu) return
            model.cardMenu = cardMenu ?: throw Exception("Card menu not set!")
        }
    }

    val viewModel: BCUiSettingsViewModel by viewModel()
    private var cardMenu: BCCardMenu? = null
    private var binding: BcuiFragmentSettingsBinding by viewLifecycleLazy { BcuiFragmentSettingsBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before onCreateView inflates the layout; skipped when no activity is attached.
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the lines below, which read the view model's lateinit cardMenu.
        bindData(cardMenu, viewModel)

        with(binding) {
            setupRecyclerView(walletItems, viewModel.walletItems)
            walletItems.visibility = viewModel.walletSectionVisibility
            setupRecyclerView(cardItems, viewModel.cardItems)
            cardItems.visibility = viewModel.cardSectionVisibility
        }
    }

    /**
     * With a null list no adapter is set, but the layout manager, divider and nested scrolling are
     * still configured.
     */
    private fun setupRecyclerView(view: RecyclerView, items: LinkedList<SettingsItem>?) {
        view.layoutManager = LinearLayoutManager(requireContext())
        items?.let {
            view.adapter = SettingsAdapter(items) { title, url -> viewModel.onLoad(title, url) }
        }
        view.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        // Nested scrolling is off, so this list does not start a nested scroll of its own.
        ViewCompat.setNestedScrollingEnabled(view, false)
    }
}

/*
 * Shows the wallet's cards in a ViewPager2 whose pages are card cell fragments keyed by card id,
 * and mirrors CardContainerViewModel's relays onto the pager, the dot tabs and the buttons. Swipes
 * and button clicks go to the view model, and its relays come back through the subscriptions made
 * in onViewCreated, which set the enabled, visible and current page. The adapter and the mediator
 * exist only between onViewCreated and the binding's teardown, and the subscriptions are cleared
 * in onDestroyView.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentCardContainerBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The wallet's cards, one card cell per page, with dots, back/forward buttons and a cancel button
 * for a payment in progress.
 */
internal class CardContainerFragment : BCUiBaseFragment(), KoinComponent {

    /**
     * Both are set in onViewCreated and nulled by the binding's teardown block, so outside the
     * view's lifetime they are null.
     */
    var mediator: TabLayoutMediator? = null
    var adapter: CardCellPagerAdapter? = null

    /**
     * On view teardown the mediator is detached before the adapter is cleared from the pager.
     */
    var binding: BcuiFragmentCardContainerBinding by viewLifecycleLazy({
        mediator?.detach()
        mediator = null
        binding.viewPager.adapter = null
        adapter = null
    }) { BcuiFragmentCardContainerBinding.bind(requireView()) }

    /**
     * Fragment-scoped, so it outlives a view recreation and its currentCardIndex still holds the
     * page to return to.
     */
    val viewModel: CardContainerViewModel by viewModel()
    val progressService: ProgressService by inject()

    /**
     * Holds only the view's subscriptions; onDestroyView clears it rather than disposing it, so a
     * recreated view can add to the same container again.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the SDK theme to the host activity before the view is inflated in onCreateView.
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentCardContainerBinding.inflate(inflater, container, false)
        // Hidden until the cards are there.
        binding.root.visibility = View.INVISIBLE
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CardCellPagerAdapter(this)
        binding.viewPager.adapter = adapter
        // The mediator makes one tab per page; the empty configuration block leaves each tab
        // without text or icon, so the tabs act as dots.
        mediator = TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ -> }.also { it.attach() }
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // This also fires for programmatic setCurrentItem calls; the view model returns early
            // when the index equals its currentCardIndex, so a move it asked for does not come
            // back to it. Example: it emits 2, setCurrentItem(2) reports 2, which equals the
            // current index, and nothing more happens.
            override fun onPageSelected(position: Int) = viewModel.onPageSelected(position)

            override fun onPageScrollStateChanged(state: Int) =
                viewModel.isScrolling.accept(state != ViewPager2.SCROLL_STATE_IDLE)
        })
        binding.cancelButton.setOnClickListener { viewModel.onCancelClicked() }
        binding.backButton.setOnClickListener { viewModel.onBackButtonClicked() }
        binding.forwardButton.setOnClickListener { viewModel.onForwardButtonClicked() }

        disposables.add(viewModel.disableActions.subscribeMain { isBusy ->
            // Disable scrolling and tab switching
            binding.viewPager.isUserInputEnabled = !isBusy
            binding.tabLayout.touchables?.forEach { it.isClickable = !isBusy }
        })
        disposables.add(viewModel.showCancel.subscribeMain { binding.cancelButton.setBooleanVisibility(it) })
        disposables.add(viewModel.backButtonEnabled.subscribeMain { binding.backButton.isEnabled = it })
        disposables.add(viewModel.forwardButtonEnabled.subscribeMain { binding.forwardButton.isEnabled = it })
        disposables.add(viewModel.showNavigation.subscribeMain { show ->
            // The spacer takes the place of the navigation controls whenever they are hidden.
            binding.tabLayoutContainer.setBooleanVisibility(show)
            binding.backButton.setBooleanVisibility(show)
            binding.forwardButton.setBooleanVisibility(show)
            binding.indicatorInvisibleSpacer.setBooleanVisibility(!show)
        })
        disposables.add(viewModel.cards.subscribeMain { cards ->
            // Without an adapter the cards are dropped.
            adapter?.let {
                // Read before setItems, which changes itemCount.
                val isInitialLoad = it.itemCount == 0
                // setItems only swaps the list, and notifyDataSetChanged makes the pager read the
                // count and the item ids again.
                it.setItems(cards)
                it.notifyDataSetChanged()
                // Only the first fill jumps to the saved index without animation, then reveals the
                // view and hides the progress indicator.
                if (isInitialLoad && cards.isNotEmpty()) {
                    // An empty first list skips this block, so the view stays invisible and the
                    // progress indicator keeps its state until cards arrive.
                    binding.viewPager.setCurrentItem(viewModel.currentCardIndex.value ?: 0, false)
                    view.visibility = View.VISIBLE
                    progressService.progressVisible.accept(false)
                }
            }
        })
        // Later index changes scroll with animation.
        disposables.add(viewModel.currentCardIndex.subscribeMain { binding.viewPager.setCurrentItem(it, true) })
    }

    override fun onDestroyView() {
        // Cleared before super so no relay writes to the binding after its teardown.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * One card cell per card id.
     */
    internal class CardCellPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        private var items: List<String> = emptyList()

        fun setItems(items: List<String>) {
            this.items = items
        }

        override fun getItemCount(): Int = items.size

        /**
         * The id is the hash of the card id, so a card keeps its fragment when its position
         * changes; containsItem must map ids the same way, or FragmentStateAdapter would treat a
         * kept card as removed.
         */
        override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

        override fun containsItem(itemId: Long): Boolean = items.any { it.hashCode().toLong() == itemId }

        /**
         * Each page is a fresh card cell for the card id at that position.
         */
        override fun createFragment(position: Int): Fragment = CardCellFragment.createInstance(items[position])
    }

    companion object {
        fun createInstance(): CardContainerFragment = CardContainerFragment()
    }
}

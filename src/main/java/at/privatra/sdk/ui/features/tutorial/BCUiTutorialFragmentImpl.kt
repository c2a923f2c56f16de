/*
 * Shows a tutorial as a swipeable pager of page fragments, with a row of tab dots that follow the
 * current page. createInstance puts the page list into the fragment arguments, and onViewCreated
 * copies it into the view model before the pager adapter reads it. The view model's restart and
 * nextPage streams move the pager, and a permission service set up in onCreate handles the
 * permission requests the view model raises. The binding teardown callback releases the view-bound
 * pieces, which are the stream subscriptions, the tab mediator and the tab listener, while the
 * fragment-scoped ones are disposed in onDestroy.
 */
package at.privatra.sdk.ui.features.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentTutorialBinding
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class BCUiTutorialFragmentImpl : BCUiTutorialFragment(), KoinComponent {

    @Suppress("JoinDeclarationAndAssignment")
    private lateinit var pagerAdapter: FragmentStateAdapter

    /**
     * Created and attached in onViewCreated, then detached by the binding teardown callback above.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private lateinit var tabLayoutMediator: TabLayoutMediator
    /**
     * Kept so the same listener instance can be removed from the tab layout on teardown; it is
     * null until onViewCreated runs.
     */
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null
    private lateinit var disposables: CompositeDisposable
    /**
     * Holds subscriptions that touch the binding; teardown clears it rather than disposing it, so
     * it can be reused when the view is recreated.
     */
    private val viewDisposables = CompositeDisposable()

    // The binding is tied to the view lifecycle; the pager and tab helpers are released with it.
    private var binding: BcuiFragmentTutorialBinding by viewLifecycleLazy({
        viewDisposables.clear()
        tabLayoutMediator.detach()
        tabSelectedListener?.let { binding.tabLayout.removeOnTabSelectedListener(it) }
    }) { BcuiFragmentTutorialBinding.inflate(layoutInflater) }
    private val viewModel: BCUiTutorialViewModel by viewModel()

    /**
     * The fragment itself is passed as a Koin parameter when the service is resolved.
     */
    private val permissionService: PermissionService by inject { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply the SDK theme to the hosting activity
        activity?.setTheme(R.style.BCUi_Theme)

        // This is created here rather than in onViewCreated so that fragment-scoped
        // subscriptions are disposed together in onDestroy.
        disposables = CompositeDisposable()

        // Lets the service act on requests the view model raises, such as the notification
        // permission asked for when the tutorial is skipped.
        permissionService.subscribePermissionRequest(viewModel.permissionRequest)

        // Attach the view service so it can be released when the fragment is destroyed.
        disposables.add(permissionService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated against the container so its layout params apply, but not attached; the
        // fragment manager adds the returned root.
        binding = BcuiFragmentTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // Disposing the composite also disposes the permission service added to it in onCreate.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the adapter is built, because getItemCount and createFragment read
        // viewModel.pages.
        arguments?.let { bindData(it, viewModel) }

        // Built on the child fragment manager and the view lifecycle, so page fragments are
        // children of this fragment and follow its view; each position gets a new
        // TutorialPageFragment for pages[position].
        pagerAdapter = object : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle) {
            override fun getItemCount(): Int {
                return viewModel.pages.size
            }

            override fun createFragment(position: Int): Fragment {
                return TutorialPageFragment.createInstance(viewModel.pages[position])
            }
        }
        binding.viewPager.adapter = pagerAdapter

        // Both streams set the pager's current item: restart jumps to 0, and nextPage moves one
        // past the current item, for example from 2 to 3.
        viewDisposables.add(
            Observable.merge(
                viewModel.restart.map { 0 },
                viewModel.nextPage.map { binding.viewPager.currentItem + 1 }
            ).subscribe { binding.viewPager.currentItem = it }
        )

        binding.tabLayout.isEnabled = false

        // Default dot colors, replaced below by the view model's pagination colors when those are
        // non-null.
        var primaryColor = ContextCompat.getColor(requireContext(), R.color.privatra_blue)
        var secondaryColor = ContextCompat.getColor(requireContext(), R.color.privatra_light_blue)

        // Override the primary and secondary colors if set.
        viewModel.paginationPrimaryColor?.let { primaryColor = it }
        viewModel.paginationSecondaryColor?.let { secondaryColor = it }

        // Runs for each tab as it is created. If the tab has an icon, the icon is tinted with
        // SRC_ATOP, using the primary color for the pager's current item and the secondary color
        // for the others, so the first display already highlights the current dot.
        tabLayoutMediator = TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            val color = if (position == binding.viewPager.currentItem) primaryColor else secondaryColor
            tab.icon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                color, BlendModeCompat.SRC_ATOP
            )
        }
        tabLayoutMediator.attach()

        // Update the dot indicators' colors every time the selected page changes.
        tabSelectedListener = object : TabLayout.OnTabSelectedListener {
            // Re-tints every dot instead of only the newly selected one, because onTabUnselected
            // does nothing; the selected tab gets the primary color and all others get the
            // secondary color.
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Configure each of the page indicators
                for (index in 0 until binding.tabLayout.tabCount) {
                    val tabIndex = binding.tabLayout.getTabAt(index)
                    val tabIcon = tabIndex?.icon
                    if (tabIndex?.isSelected == true) {
                        tabIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            primaryColor, BlendModeCompat.SRC_ATOP
                        )
                    } else {
                        tabIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            secondaryColor,
                            BlendModeCompat.SRC_ATOP
                        )
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // no-op
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // no-op
            }
        }
        // The listener is non-null here because it was assigned just above.
        binding.tabLayout.addOnTabSelectedListener(tabSelectedListener!!)
    }

    companion object {
        /**
         * Create a new instance of the fragment.
         */
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment {
            return BCUiTutorialFragmentImpl().apply {
                // Set properties to fragment, necessary when fragment is recreated
                val args = Bundle(1)
                // The pages are copied into an ArrayList under EXTRA_TUTORIAL, so the list is
                // restored with the arguments when the fragment is recreated.
                args.putParcelableArrayList("EXTRA_TUTORIAL", ArrayList(tutorial.pages))
                arguments = args
            }
        }

        /**
         * Copies the tutorial passed in the arguments into the view model.
         */
        private fun bindData(args: Bundle, viewModel: BCUiTutorialViewModel) {
            // Throws when the key is absent, so the fragment cannot show without a tutorial; the
            // list it reads replaces any pages the view model already held.
            val pages = args.getParcelableArrayList<BCTutorialPage>("EXTRA_TUTORIAL")
                ?: throw Exception("Tutorial not set!")
            viewModel.pages = pages
        }
    }
}

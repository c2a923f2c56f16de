/*
 * Shows the welcome screen: localized texts, optional brand colors and a looping video, plus a
 * continue button that asks the view model to navigate onward. onCreate applies the theme,
 * connects the navigation service to the view model's navigation request stream and keeps the
 * service in a CompositeDisposable. onDestroy releases that disposable. onCreateView inflates the
 * binding and chooses the background. onViewCreated fills and styles the views. The video is
 * started in onStart and onResume and paused in onPause.
 */
package at.privatra.sdk.ui.features.welcome

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentWelcomeBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

internal class BCUiWelcomeFragmentImpl : BCUiWelcomeFragment(), KoinComponent {

    private var binding: BcuiFragmentWelcomeBinding by viewLifecycleLazy { BcuiFragmentWelcomeBinding.inflate(layoutInflater) }
    private val viewModel: BCUiWelcomeViewModel by viewModel()
    /**
     * The service receives this fragment as its Koin parameter.
     */
    private val navigationService by inject<NavigationService> { parametersOf(this) }
    private val settingsRepository: SettingsRepository by inject()

    /**
     * Assigned in onCreate and disposed in onDestroy; touching it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onCreateView inflates the layout, so the activity already carries this theme
        // when the views are built.
        activity?.setTheme(R.style.BCUi_Theme)

        disposables = CompositeDisposable()
        // Subscribing here, before any view exists, means every request the continue button
        // triggers has a listener; adding the service to disposables ties its teardown to
        // onDestroy.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        disposables.add(navigationService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates against the container for its layout params but with attachToRoot false,
        // because the fragment manager attaches the returned root itself.
        binding = BcuiFragmentWelcomeBinding.inflate(inflater, container, false)

        // A config flag picks a transparent background, letting the host screen show through,
        // instead of the default white.
        val backgroundColor =
            if (settingsRepository.config.enableTransparentBackground) android.R.color.transparent else R.color.privatra_white
        binding.welcomeRootContainer.setBackgroundResource(backgroundColor)
        return binding.root
    }

    /**
     * Scales by the system display density and truncates, e.g. 12 dp at density 2.75 gives 33 px,
     * and 5 dp at density 1.5 gives 7.5, stored as 7.
     */
    fun getDpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.buttonFinish.setOnClickListener { viewModel.toLegalOrPinView() }

        // Default title color, replaced further down when a primary color is configured.
        binding.title.setTextColor(ContextCompat.getColor(requireContext(), R.color.privatra_blue))
        binding.title.text = context?.getCustomString(R.string.bcui_welcome_page_title)
        binding.messageTop.text = context?.getCustomString(R.string.bcui_welcome_page_message_top)
        binding.instructionsTitle.text =
            context?.getCustomString(R.string.bcui_welcome_page_instructions_title)
        binding.instructionsStep1.text =
            context?.getCustomString(R.string.bcui_welcome_page_instructions_step_1)
        binding.instructionsStep2.text =
            context?.getCustomString(R.string.bcui_welcome_page_instructions_step_2)
        binding.instructionsBottom.text =
            context?.getCustomString(R.string.bcui_welcome_page_instructions_bottom)
        binding.buttonFinish.text =
            context?.getCustomString(R.string.bcui_welcome_page_continue_button)

        // A null color keeps the layout defaults; otherwise a single drawable with 12 dp rounded
        // corners is shared by both step bubbles, so they always look identical.
        viewModel.welcomePagePrimaryColor?.let { welcomePagePrimaryColor ->
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(welcomePagePrimaryColor)
            gradientDrawable.cornerRadius = getDpToPx(12).toFloat()
            binding.instructionsStep1Bubble.background =
                gradientDrawable
            binding.instructionsStep2Bubble.background =
                gradientDrawable

            binding.title.setTextColor(welcomePagePrimaryColor)

            // Tints the button's own background with the primary color.
            binding.buttonFinish.setBackgroundTintList(
                ColorStateList.valueOf(
                    welcomePagePrimaryColor
                )
            )
        }
        // The secondary color is used for text drawn on primary-colored surfaces: the step bubbles
        // and the button.
        viewModel.welcomePageSecondaryColor?.let { welcomePageSecondaryColor ->
            binding.instructionsStep1Bubble.setTextColor(welcomePageSecondaryColor)
            binding.instructionsStep2Bubble.setTextColor(welcomePageSecondaryColor)
            binding.buttonFinish.setTextColor(welcomePageSecondaryColor)
        }

        // Falls back to the bundled welcome video when none is configured
        viewModel.welcomePageVideo?.let {
            binding.video.setVideoURI(it)
        } ?: binding.video.setVideoURI(Uri.parse("android.resource://" + requireContext().packageName + "/" + R.raw.welcome))

        // Cuts the video to the view's outline shape so it does not draw past it.
        binding.video.setClipToOutline(true)
        // Looping is set once the player is prepared, so the video repeats for as long as the
        // screen is visible.
        binding.video.setOnPreparedListener { mediaPlayer -> mediaPlayer.isLooping = true }
    }

    override fun onDestroy() {
        // Disposing here, paired with the setup in onCreate, ends the navigation service's
        // subscription.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the playback position, so the start in onResume continues from there.
        binding.video.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.video.start()
    }

    override fun onStart() {
        super.onStart()
        binding.video.start()
    }

    companion object {

        /**
         * Called by the base class's factory.
         */
        fun createInstance(): BCUiWelcomeFragment {
            return BCUiWelcomeFragmentImpl()
        }
    }
}

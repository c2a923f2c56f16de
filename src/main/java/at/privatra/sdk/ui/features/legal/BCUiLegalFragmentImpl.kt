/*
 * Fragment that shows the legal title, linked legal text and accept button, all filled from
 * BCUiLegalViewModel. onCreate applies the theme and connects the navigation service to the view
 * model's navigation requests. The service is added to a CompositeDisposable that onDestroy
 * releases, so the subscription follows the fragment's lifetime rather than its view's.
 * onCreateView inflates the binding and picks the background from settings. onViewCreated fills in
 * the content and applies the optional colors. It keeps the button disabled until legal data
 * exists, and the button hands control back to the view model.
 */
package at.privatra.sdk.ui.features.legal

import android.graphics.drawable.GradientDrawable
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentLegalBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService

import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class BCUiLegalFragmentImpl : BCUiLegalFragment(), KoinComponent {

    companion object {
        fun createInstance(): BCUiLegalFragment {
            return BCUiLegalFragmentImpl()
        }
    }

    private val viewModel: BCUiLegalViewModel by viewModel()

    /**
     * The fragment itself is passed as the injection parameter, giving the service the host it
     * navigates from.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }

    private val settingsRepository: SettingsRepository by inject()

    /**
     * Assigned explicitly in onCreateView; the delegate's fallback initializer binds to
     * requireView(), so it can only succeed once a view exists.
     */
    private var binding: BcuiFragmentLegalBinding by viewLifecycleLazy {
        BcuiFragmentLegalBinding.bind(requireView())
    }

    /**
     * Created in onCreate and disposed in onDestroy.
     */
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)

        disposables = CompositeDisposable()

        // Subscribed in onCreate, not onViewCreated, so view-model requests such as the retry
        // dialog are handled even while the view is being recreated.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        disposables.add(navigationService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentLegalBinding.inflate(inflater, container, false)
        // A config flag selects a transparent background; otherwise the white SDK color is used.
        binding.legalRootContainer.setBackgroundResource(
            if (settingsRepository.getConfig().enableTransparentBackground) android.R.color.transparent
            else R.color.privatra_white)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button is enabled only while legal is non-null, so accepting is impossible until the
        // cached read or the sync has produced data.
        viewModel.legal.observe(viewLifecycleOwner) { legal ->
            binding.button.isEnabled = legal != null
        }

        binding.title.text = viewModel.getTitle()
        // Without LinkMovementMethod, touches on the ClickableSpans in the text would not reach
        // their onClick handlers.
        binding.text.movementMethod = LinkMovementMethod.getInstance()
        // The SPANNABLE buffer type keeps the styling and clickable spans built by getText.
        binding.text.setText(viewModel.getText(), TextView.BufferType.SPANNABLE)
        binding.button.text = viewModel.getButton()

        // When a primary color is configured, it tints the title and the button background; with
        // null, the layout defaults stay.
        viewModel.pagePrimaryColor?.let { pagePrimaryColor ->
            val bgColor = GradientDrawable()
            bgColor.setColor(pagePrimaryColor)
            bgColor.cornerRadius = 12.dpToPx.toFloat()
            binding.title.setTextColor(pagePrimaryColor)
            binding.button.backgroundTintList = ColorStateList.valueOf(pagePrimaryColor)
        }
        // A null secondary color leaves the button's default text color.
        viewModel.pageSecondaryColor?.let { pageSecondaryColor ->
            binding.button.setTextColor(pageSecondaryColor)
        }

        binding.button.setOnClickListener {
            viewModel.toPinView()
        }
    }

    /**
     * Converts dp to pixels with the system display density and truncates. For example, 12 at
     * density 1.5 gives 18, and at 2.0 gives 24.
     */
    val Int.dpToPx get() = (this * Resources.getSystem().displayMetrics.density).toInt()
}

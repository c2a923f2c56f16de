/*
 * Shows one tutorial page. A factory stores the page in the fragment's arguments. Once the view
 * exists, those arguments initialise the page view model, whose fields fill the image, title,
 * message and up to two buttons. Taps are not handled here: each button forwards its action to the
 * parent fragment's view model through buttonPressed. The background follows the transparency flag
 * in the settings, and onCreateView must assign the binding before onViewCreated reads it.
 */
package at.privatra.sdk.ui.features.tutorial.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentTutorialPageBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.loadInto
import at.privatra.sdk.ui.presentation.views.button.Button

import com.bumptech.glide.Glide

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TutorialPageFragment : BCUiBaseFragment(), KoinComponent {

    companion object {
        private const val EXTRA_TUTORIAL_PAGE = "EXTRA_TUTORIAL_PAGE"

        /**
         * The page travels as a Parcelable argument, so a fragment recreated by the system reads
         * the same page back from its arguments.
         */
        fun createInstance(tutorialPage: BCTutorialPage): TutorialPageFragment {
            val fragment = TutorialPageFragment()
            val b = Bundle(1)
            b.putParcelable(EXTRA_TUTORIAL_PAGE, tutorialPage)
            fragment.arguments = b
            return fragment
        }

        /**
         * A bundle without a page throws, so a fragment built without createInstance fails at view
         * creation instead of showing an empty page.
         */
        private fun bindData(args: Bundle, viewModel: TutorialPageViewModel) {
            viewModel.init(
                args.getParcelable(EXTRA_TUTORIAL_PAGE)
                    ?: throw Exception("Tutorial page not set!")
            )
        }
    }

    /**
     * onCreateView assigns this from the freshly inflated layout before anything reads it.
     */
    private var binding: BcuiFragmentTutorialPageBinding by viewLifecycleLazy {
        BcuiFragmentTutorialPageBinding.bind(requireView())
    }
    private val viewModel: TutorialPageViewModel by viewModel()
    /**
     * Kept lazy because requireParentFragment throws unless the page is nested in a fragment; it
     * is first read only when a button is tapped.
     */
    private val parentViewModel by lazy {
        requireParentFragment().getViewModel<BCUiTutorialViewModel>()
    }
    private val settings: SettingsRepository by inject()
    /**
     * Created in onCreate and disposed in onDestroy; being lateinit, it throws if touched before
     * onCreate.
     */
    private lateinit var disposables: CompositeDisposable


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentTutorialPageBinding.inflate(inflater, container, false)
        // The root is transparent when the config enables it and white otherwise.
        binding.tutorialPageRootContainer.setBackgroundResource(
            if (settings.config.enableTransparentBackground) android.R.color.transparent
            else R.color.privatra_white
        )
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, binding is skipped and every view model field stays null, so the page
        // shows empty texts and no buttons.
        arguments?.let { bindData(it, viewModel) }
        viewModel.apply {
            imageUrl?.let {
                Glide.get(requireContext()).loadInto(it, binding.image)
            }
            binding.title.text = title
            binding.message.text = message

            // Blue is the default title colour, replaced only when the page supplies its own
            // titleColor.
            binding.title.setTextColor(ContextCompat.getColor(requireContext(), R.color.privatra_blue))
            titleColor?.let { binding.title.setTextColor(it) }
            textColor?.let { binding.message.setTextColor(it) }

            // Clearing first keeps repeated view creation from stacking duplicate buttons; the
            // secondary button is added first, so it comes before the primary.
            binding.buttonContainer.removeAllViews()
            secondaryButton?.let { secondaryButton ->
                binding.buttonContainer.addView(
                    Button.createInstance(
                        context = requireContext(),
                        actionModel = BCUiDialogModel.ActionModel(
                            title = secondaryButton.title.orEmpty(),
                            type = BCUiDialogModel.ActionModel.Type.CANCEL
                        ).apply {
                            action = {
                                secondaryButton.apply {
                                    // The page only forwards the tap's action to the parent's view
                                    // model; a button without one does nothing.
                                    action?.let(parentViewModel.buttonPressed::onNext)
                                }
                            }
                        },
                        textColor = secondaryButton.fontColor,
                    )
                )
            }
            // A missing title becomes an empty string, and only the primary button also takes the
            // page's background colour as its tint.
            primaryButton?.let { primaryButton ->
                binding.buttonContainer.addView(
                    Button.createInstance(
                        context = requireContext(),
                        actionModel = BCUiDialogModel.ActionModel(
                            title = primaryButton.title.orEmpty(),
                            type = BCUiDialogModel.ActionModel.Type.PRIMARY
                        ).apply {
                            action = {
                                primaryButton.apply {
                                    action?.let(parentViewModel.buttonPressed::onNext)
                                }
                            }
                        },
                        textColor = primaryButton.fontColor,
                        backgroundTint = primaryButton.backgroundColor
                    )
                )
            }
        }
    }
}

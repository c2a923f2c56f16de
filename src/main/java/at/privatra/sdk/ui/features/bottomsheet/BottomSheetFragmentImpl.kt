/*
 * Shows a bottom sheet dialog whose content area hosts a stack of child fragments under a toolbar
 * with back and close buttons. The fragment feeds the model from its arguments into the view
 * model, which keeps the title stack, the current content and the sheet height. The fragment
 * subscribes to the view model's title, navigate-back and dismiss streams and turns them into
 * toolbar updates, child back-stack pops and dismissal. Back presses on the dialog reach the view
 * model first, so web content can consume them. Subscriptions go into a container created in
 * onCreate and disposed in onDestroy.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.databinding.BcuiFragmentBottomSheetBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import io.reactivex.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class BottomSheetFragmentImpl : BottomSheetFragment(), KoinComponent {

    /**
     * The first block clears the show listener set in onCreateView. onCreateView replaces the
     * binding with one inflated against the real container.
     */
    private var binding: BcuiFragmentBottomSheetBinding by viewLifecycleLazy({
        dialog?.setOnShowListener(null)
    }) { BcuiFragmentBottomSheetBinding.inflate(layoutInflater, null, false) }

    private val viewModel: BottomSheetViewModel by viewModel()

    /**
     * Created in onCreate so it exists before onViewCreated adds subscriptions, and disposed once
     * in onDestroy.
     */
    private lateinit var disposables: CompositeDisposable

    /**
     * Reads the live toolbar, so it needs the view binding to exist.
     */
    override val isNavigationBarVisible: Boolean
        get() = binding.toolbar.isVisible

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // Must run before onCreateDialog, which passes the resulting theme to the
        // BottomSheetDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BCUi_Theme_BottomSheetDialogStyle)
        disposables = CompositeDisposable()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Overriding back hands the decision to the view model. The default cancel does not run,
        // so back never dismisses the dialog directly.
        val bottomSheetDialog = object : BottomSheetDialog(context, theme) {
            override fun onBackPressed() {
                viewModel.onBackPressed()
            }
        }
        // Taps outside the sheet do not dismiss it; only the close button, back navigation or
        // close events do.
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        // Each time the sheet reaches the expanded state, its background is replaced with one
        // built from the sheet shape overlay.
        bottomSheetDialog.behavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    ViewCompat.setBackground(bottomSheet, createMaterialShapeDrawable(bottomSheet))
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        return bottomSheetDialog
    }

    private fun createMaterialShapeDrawable(bottomSheet: View): MaterialShapeDrawable {
        val shapeAppearanceModel = ShapeAppearanceModel.builder(
            context, 0, R.style.BCUi_ShapeAppearanceOverlay_BottomSheet
        ).build()
        // The sheet's current background must be a MaterialShapeDrawable, or this cast throws.
        val currentMaterialShapeDrawable = bottomSheet.background as MaterialShapeDrawable
        val newMaterialShapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
        newMaterialShapeDrawable.initializeElevationOverlay(context)
        // Copying fill, tint, elevation and stroke from the old drawable means only the shape
        // changes.
        newMaterialShapeDrawable.fillColor = currentMaterialShapeDrawable.fillColor
        newMaterialShapeDrawable.tintList = currentMaterialShapeDrawable.tintList
        newMaterialShapeDrawable.elevation = currentMaterialShapeDrawable.elevation
        newMaterialShapeDrawable.strokeWidth = currentMaterialShapeDrawable.strokeWidth
        newMaterialShapeDrawable.strokeColor = currentMaterialShapeDrawable.strokeColor
        return newMaterialShapeDrawable
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = BcuiFragmentBottomSheetBinding.inflate(inflater, container, false)
        // When the dialog appears, the sheet jumps straight to the expanded state instead of
        // resting at its peek height.
        dialog?.setOnShowListener {
            (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments must carry the model, or bindData throws. This must run before
        // viewModel.content is read below.
        arguments?.let { bindData(it, viewModel) }
        disposables.add(
            viewModel.getTitle().subscribeMain {
                binding.toolbar.title = it
            }
        )
        binding.backButton.setOnClickListener { popBackStack() }
        binding.closeButton.setOnClickListener { viewModel.onClosePressed() }
        // With a null title, update reuses the top of the title stack. If initialize pushed
        // "Home", this pushes "Home" again, so titles and child entries stay paired.
        viewModel.content?.let { showFragment(null, it) }
        disposables.add(viewModel.getNavigateBack().subscribeMain { popBackStack() })
        disposables.add(viewModel.getDismiss().subscribeMain { dismissAllowingStateLoss() })
        // Consume touches so they don't reach the views behind the sheet
        binding.content.setOnTouchListener { _, _ -> true }
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // This is the Material sheet container. It is stretched to full height, and its peek
            // height is set only after layout.
            val contentView = dialog?.findViewById<View>(R.id.design_bottom_sheet)
            if (contentView != null) {
                contentView.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                val sheetBehavior = BottomSheetBehavior.from(contentView)
                view?.doOnLayout {
                    // Example: a model with 50 percent on a display 2000 px high gives a peek
                    // height of 1000 px.
                    sheetBehavior.peekHeight = viewModel.getHeight()
                }
            }
        }
    }

    override fun popBackStack() {
        // With a single entry, popping would leave the sheet empty, so the sheet is dismissed
        // instead. The immediate pop updates the fragments list before its last element goes to
        // the view model as the new content.
        if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStackImmediate()
            viewModel.popBackStack(childFragmentManager.fragments.lastOrNull())
        } else {
            dismissAllowingStateLoss()
        }
    }

    override fun setNavigationBarVisible(visible: Boolean) {
        binding.toolbar.isVisible = visible
    }

    override fun showFragment(title: String?, content: Fragment, replaceCurrentFragment: Boolean) {
        // Back-stack entries are named by class name. If a fragment of the same class is already
        // anywhere in the stack, the call does nothing.
        val fragmentName = content.javaClass.name
        var stackEntryContainingFragmentName: String? = null
        for (stackIndex in 0 until childFragmentManager.backStackEntryCount) {
            if (childFragmentManager.getBackStackEntryAt(stackIndex).name == fragmentName) {
                stackEntryContainingFragmentName = fragmentName
                break
            }
        }
        if (stackEntryContainingFragmentName == null) {
            if (replaceCurrentFragment) {
                // This pop is queued before the commit below, so the current entry is removed
                // before the new fragment replaces it.
                childFragmentManager.popBackStack()
                viewModel.popBackStack()
            }
            viewModel.update(title, content)
            // This takes effect only when the fragment already has a view; a freshly created
            // fragment has none yet.
            content.view?.layoutParams?.height = viewModel.getContentHeight()
            childFragmentManager.beginTransaction().apply {
                replace(R.id.content, content)
                addToBackStack(content.javaClass.name)
                commitAllowingStateLoss()
            }
        }
    }

    override fun onDestroy() {
        // Posts the close event with the model's tag before the subscriptions are dropped.
        viewModel.onDismissed()
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_MODEL = "EXTRA_MODEL"

        private fun bindData(bundle: Bundle, viewModel: BottomSheetViewModel) {
            val model = bundle.getParcelable<BottomSheetModel>(EXTRA_MODEL)
                ?: throw Exception("Bottom sheet model no set!")
            viewModel.initialize(model)
        }

        fun createInstance(model: BottomSheetModel): BottomSheetFragment {
            // The model travels in the arguments, so it is restored with the fragment when the
            // system recreates it.
            return BottomSheetFragmentImpl().apply {
                arguments = Bundle(1).apply {
                    putParcelable(EXTRA_MODEL, model)
                }
            }
        }
    }
}

/*
 * Holds the bottom sheet's state for its fragment: the model, the current content fragment, a
 * stack of titles that follows the child back stack, and sheet heights derived from the model. The
 * fragment calls initialize with its model, then update and popBackStack as children are pushed
 * and popped. It answers through three relays for title, navigate-back and dismiss. Close events
 * from both web view event streams also feed the dismiss relay, and onDismissed posts a close
 * event carrying the model's tag.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getDisplayHeight
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnClose
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnClose
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.disposables.CompositeDisposable
import java.util.Stack
import kotlin.math.max

internal class BottomSheetViewModel(
    private val context: Application,
    private val notificationRepository: NotificationRepository
) : ViewModel() {

    private val disposables = CompositeDisposable()

    /**
     * Titles are pushed only when the model does not hide them.
     */
    private val backStack: Stack<String> = Stack()

    /**
     * Starts with an empty string, so a new subscriber always receives a title.
     */
    private val titleRelay = BehaviorRelay.createDefault("")

    private val navigateBackRelay = PublishRelay.create<Unit>()

    private val dismissRelay = PublishRelay.create<Unit>()

    private var model: BottomSheetModel? = null
    var content: Fragment? = null
        private set
    private var tag: String? = null

    /**
     * A web view or mini-app in the sheet that asks to be closed dismisses the sheet.
     */
    init {
        disposables.add(
            notificationRepository.vasWebViewEvent.subscribeIO {
                if (it is BCUiVasWebViewEventOnClose) dismissRelay.accept(Unit)
            }
        )
        disposables.add(
            notificationRepository.webViewEvent.subscribeIO {
                if (it is BCUiWebViewEventOnClose) dismissRelay.accept(Unit)
            }
        )
    }

    override fun onCleared() {
        content = null
        model = null
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Example: a sheet of 1000 px minus 45 dp (135 px at density 3) gives 865. A sheet of 0 gives
     * 0, not a negative value.
     */
    fun getContentHeight(): Int = max((getHeight() - context.dpToPx(45)), 0)

    /**
     * Without a model, or with a percentage of zero or less, the height is 0.
     */
    fun getHeight(): Int = model?.let {
        if (it.heightInPercent > 0) {
            (it.heightInPercent * context.getDisplayHeight() / 100.0f).toInt()
        } else {
            0
        }
    } ?: 0

    /**
     * Equals the whole display height when getHeight is 0.
     */
    fun getTopMargin(): Int = context.getDisplayHeight() - getHeight()

    fun initialize(model: BottomSheetModel) {
        this.model = model

        tag = model.tag
        // If the model is not initialized, content stays null and the fragment shows nothing at
        // start.
        if (model.isInitialized()) {
            content = model.content
        }

        pushTitle(model.title ?: "")
    }

    fun isInitialized(): Boolean = content != null

    fun popBackStack(fragment: Fragment? = null) {
        // An empty stack is tolerated, and the title then falls back to an empty string.
        if (backStack.isNotEmpty()) {
            backStack.pop()
        }
        titleRelay.accept(backStack.lastOrNull() ?: "")
        // With no fragment given, the current content stays as it is.
        fragment?.let { content = it }
    }

    fun pushTitle(title: String) {
        model?.let {
            // With hideTitle set, or before initialize, nothing is pushed or emitted and the
            // toolbar keeps its last title.
            if (!it.hideTitle) {
                backStack.push(title)
                titleRelay.accept(title)
            }
        }
    }

    fun getTitle(): BehaviorRelay<String> = titleRelay

    fun getNavigateBack(): PublishRelay<Unit> = navigateBackRelay

    fun getDismiss(): PublishRelay<Unit> = dismissRelay

    fun onClosePressed() {
        dismissRelay.accept(Unit)
    }

    fun onBackPressed() {
        content?.let {
            // Web content that navigates back itself consumes the press. Otherwise the fragment is
            // told to pop, and with no content nothing happens.
            if (!it.let { content ->
                    content is BCUiWebNavigable && content.navigateBack()
                }
            ) {
                navigateBackRelay.accept(Unit)
            }
        }
    }

    fun onDismissed() {
        notificationRepository.post(BottomSheetViewEventOnClose(tag))
    }

    fun update(newTitle: String?, content: Fragment) {
        // A missing title repeats the current top title, so each child push adds exactly one title
        // entry.
        val title = newTitle ?: backStack.lastOrNull() ?: ""
        pushTitle(title)
        this.content = content
    }
}

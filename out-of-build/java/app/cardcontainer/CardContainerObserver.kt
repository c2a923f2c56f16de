/*
 * Applies view-model values to the card container's views, with kind choosing which value this
 * callable handles. The value is cast to the type that kind expects, so pairing a kind with the
 * wrong source throws ClassCastException. Kinds 0 to 4 take Booleans for input, visibility and
 * enabled state, 5 takes the card list, and any other kind takes a page index to move to.
 */
package app.cardcontainer

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.camera.core.impl.d_2
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import runnables.CardContainerRunnable

class CardContainerObserver(
    private val fragment: CardContainerFragment,
    private val kind: Int
) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                val isBusy = value as Boolean
                val f = fragment
                // Disable scrolling and tab switching
                f.binding.viewPager.isUserInputEnabled = !isBusy
                // The safe call skips the tabs when touchables is null; otherwise each touchable
                // tab view is made unclickable while busy and clickable again afterwards.
                f.binding.tabLayout.touchables?.forEach { it.isClickable = !isBusy }
                return Unit
            }
            1 -> {
                val cancelVisible = value as Boolean
                fragment.binding.cancelButton.setBooleanVisibility(cancelVisible)
                return Unit
            }
            2 -> {
                val enabled = value as Boolean
                fragment.binding.backButton.isEnabled = enabled
                return Unit
            }
            3 -> {
                val enabled = value as Boolean
                fragment.binding.forwardButton.isEnabled = enabled
                return Unit
            }
            4 -> {
                val show = value as Boolean
                val f = fragment
                f.binding.tabLayoutContainer.setBooleanVisibility(show)
                f.binding.backButton.setBooleanVisibility(show)
                f.binding.forwardButton.setBooleanVisibility(show)
                // The spacer takes the opposite visibility, so it shows only while the tab row and
                // arrows are hidden.
                f.binding.indicatorInvisibleSpacer.setBooleanVisibility(!show)
                return Unit
            }
            5 -> {
                val cards = value as List<*>
                val f = fragment
                // With no adapter the list is dropped and nothing changes.
                f.adapter?.let {
                    // The count is read before setItems, so only an update that finds the adapter
                    // empty counts as the initial load; later lists do not move the pager.
                    val isInitialLoad = it.itemCount == 0
                    it.setItems(cards)
                    it.notifyDataSetChanged()
                    if (isInitialLoad) {
                        val currentIdx = f.viewModel.currentCardIndex.value
                        // On first load it jumps without animation to the saved index, schedules
                        // CardContainerRunnable(4, f, currentIdx) on the main looper 500 ms later,
                        // then shows the view and hides progress.
                        f.binding.viewPager.setCurrentItem(currentIdx, false)
                        Handler(Looper.getMainLooper()).postDelayed(
                            CardContainerRunnable(4, f, currentIdx),
                            500
                        )
                        f.view?.visibility = View.VISIBLE
                        f.progressService.progressVisible.accept(false)
                    }
                }
                return Unit
            }
            else -> {
                val idx = value as Int
                val f = fragment
                // Scrolls with animation to the index, then posts d_2(f, 21) on the pager 50 ms
                // later.
                f.binding.viewPager.setCurrentItem(idx, true)
                f.binding.viewPager.postDelayed(d_2(f, 21), 50)
                return Unit
            }
        }
    }
}

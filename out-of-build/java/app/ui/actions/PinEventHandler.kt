/*
 * Lets one PIN repository react to four event streams. It clears the mini app id, refreshes failed
 * unlocks, and sets or clears the repository's reserved field from web view and bottom sheet
 * events. The reserved value written by cases 2 and 3 decides in case 1 whether the lock state is
 * updated.
 */
package app.ui.actions

import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnAllowResume

/** Handles PIN related events; [caseIndex] selects which event source this instance serves. */
internal class PinEventHandler(
    private val repository: PinRepositoryImpl,
    private val caseIndex: Int,
) : Function1<Any?, Unit> {
  override fun invoke(o: Any?) {
    when (caseIndex) {
      0 -> {
        o as Unit
        repository.settingsRepository.setMiniAppId(null)
      }
      1 -> {
        o as Boolean
        repository.refreshFailedUnlocks()
        // While reserved is true, the lock state is left untouched after the refresh.
        if (!repository.reserved) {
          repository.updateLockState()
        }
      }
      2 -> {
        val event = o as BCUiWebViewEvent
        if (event is BCUiWebViewEventOnAllowResume) {
          val resumeAllowed = event.isResumeAllowed
          repository.reserved = resumeAllowed
        }
      }
      else -> {
        val event = o as BottomSheetViewEvent
        if (event is BottomSheetViewEventOnClose) {
          repository.reserved = false
        }
      }
    }
  }
}

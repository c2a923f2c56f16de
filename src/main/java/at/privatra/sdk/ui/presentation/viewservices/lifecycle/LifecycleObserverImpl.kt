/*
 * Turns lifecycle start and stop callbacks into a foreground flag stream: onStart pushes true and
 * onStop pushes false. The BehaviorRelay replays the latest value to new subscribers and emits
 * nothing before the first onStart; hide() keeps callers from pushing values.
 */
package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Observable
import com.jakewharton.rxrelay2.BehaviorRelay

internal class LifecycleObserverImpl : LifecycleObserver, DefaultLifecycleObserver {

    private val foregroundSubject: BehaviorRelay<Boolean> = BehaviorRelay.create()

    override fun isForeground(): Observable<Boolean> = foregroundSubject.hide()

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        foregroundSubject.accept(true)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        foregroundSubject.accept(false)
    }
}

/*
 * Turns lifecycle start and stop events into a foreground flag held in a BehaviorRelay.
 * Subscribers get the latest flag at once, but nothing until the first start or stop event.
 */
package at.privatra.sdk.ui.presentation.viewservices

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable

/**
 * A Lifecycle observer able to query the current Foreground / Background state
 */
class BCUILifecycleObserver : LifecycleObserver {

    private val foregroundRelay = BehaviorRelay.create<Boolean>()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public fun onEnterForeground() {
        foregroundRelay.accept(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public fun onEnterBackground() {
        foregroundRelay.accept(false)
    }

    fun isForeground(): Observable<Boolean> {
        // Repeats are dropped, so start, start, stop emits true then false.
        return foregroundRelay.distinctUntilChanged()
    }

}

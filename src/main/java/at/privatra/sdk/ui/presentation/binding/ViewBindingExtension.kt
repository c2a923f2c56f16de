/*
 * Caches a lazily built value per fragment view: the delegate observes each view lifecycle owner
 * the fragment publishes and clears the cache when that view is destroyed, so a later read builds
 * a fresh value.
 */
package at.privatra.sdk.ui.presentation.binding

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T : Any> Fragment.viewLifecycleLazy(
    onDestroy: (() -> Unit)? = null,
    initialise: () -> T
): ReadWriteProperty<Fragment, T> {
    return object : ReadWriteProperty<Fragment, T>, DefaultLifecycleObserver {
        private var cachedValue: T? = null

        // Listen to and delegate view lifecycle events
        private var lifecycleOwner: LifecycleOwner? = null

        init {
            // The previous owner is unregistered before the new one is observed, so only the
            // current view's destroy clears the cache.
            viewLifecycleOwnerLiveData.observe(this@viewLifecycleLazy) { owner ->
                lifecycleOwner?.lifecycle?.removeObserver(this)
                lifecycleOwner = owner
                lifecycleOwner?.lifecycle?.addObserver(this)
            }
        }

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            return cachedValue ?: initialise().also { cachedValue = it }
        }

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            cachedValue = value
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            // The callback runs before the cache is cleared, so it can still read the old value.
            onDestroy?.invoke()
            cachedValue = null
        }
    }
}

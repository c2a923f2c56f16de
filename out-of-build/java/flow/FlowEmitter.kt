/*
 * Wraps a downstream collector so that each value is forwarded, counted, filtered or turned into a
 * PreferenceValue, depending on kind. Kind 0 records a downstream failure in an ObjectRef, kind 1
 * advances an IntRef, kind 2 runs a suspend predicate, and every other kind reads
 * PreferenceKeys.VALUE from a Preferences value.
 */
package flow

import androidx.datastore.preferences.core.Preferences
import flow.c0_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import store.PreferenceKeys
import store.PreferenceValue

// What emit does with a value is chosen by kind; target holds the state or function that kind needs.
class FlowEmitter : FlowCollector<Any?> {
    constructor(flowCollector: FlowCollector<Any?>, obj: Any?, i: Int) {
        this.kind = i
        this.delegate = flowCollector
        this.target = obj
    }

    /**
     * Sets the same fields as the other constructor; only the argument order differs.
     */
    constructor(obj: Any?, flowCollector: FlowCollector<Any?>, i: Int) {
        this.kind = i
        this.target = obj
        this.delegate = flowCollector
    }

    @JvmField
    val kind: Int
    @JvmField
    val delegate: FlowCollector<Any?>
    @JvmField
    val target: Any?

    override suspend fun emit(value: Any?) {
        when (this.kind) {
            0 -> {
                // Remembers an exception thrown downstream before passing it on.
                try {
                    delegate.emit(value)
                } catch (e: Throwable) {
                    (this.target as Ref.ObjectRef<Throwable?>).element = e
                    throw e
                }
            }
            1 -> {
                val counter = this.target as Ref.IntRef
                // The counter is raised before the test, so a counter starting at 0 reaches 1 on
                // the first value and sends it to c0_2.b, while one starting at -1 emits directly
                // once and then switches.
                if (++counter.element < 1) {
                    delegate.emit(value)
                } else {
                    c0_2.b(delegate, value)
                }
            }
            2 -> {
                val predicate = this.target as suspend (Any?) -> Boolean
                if (predicate(value)) {
                    delegate.emit(value)
                } else {
                    throw df.a_2(this)
                }
            }
            else -> {
                // A missing key reads as null and gives PreferenceValue(null), while a value that
                // is not Preferences fails the cast.
                val preferences = value as Preferences
                delegate.emit(PreferenceValue(preferences[PreferenceKeys.VALUE] as String?))
            }
        }
    }
}

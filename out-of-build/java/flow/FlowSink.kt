/*
 * Ends or feeds a collection depending on kind: kind 0 hands the single value it receives to an
 * ObjectRef before throwing df.a_2(this), while any other kind writes each PreferenceValue into
 * the PreferenceStore's currentValue.
 */
package flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import store.PreferenceStore
import store.PreferenceValue

class FlowSink : FlowCollector<Any?> {
    constructor(obj: Any?, i: Int) {
        this.kind = i
        this.target = obj
    }

    @JvmField
    val kind: Int
    @JvmField
    val target: Any?

    override suspend fun emit(value: Any?) {
        if (this.kind == 0) {
            // Keeps the value and stops the collection.
            (this.target as Ref.ObjectRef<Any?>).element = value
            throw df.a_2(this)
        } else {
            (this.target as PreferenceStore).currentValue.set(value as PreferenceValue)
        }
    }
}

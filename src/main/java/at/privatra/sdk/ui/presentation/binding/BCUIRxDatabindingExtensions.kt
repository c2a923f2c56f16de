/*
 * Bridges data binding observables into RxJava streams. Each function wraps listener registration
 * in Observable.create, so every subscriber adds its own callback when it subscribes and removes
 * it when the subscription is disposed. The property variants filter change callbacks by id and
 * read the current value through the caller's getter, while the list variant reports the list's
 * size after changes that can alter it. Items are emitted on whichever thread raises the change
 * notification.
 */
package at.privatra.sdk.ui.presentation.binding

import androidx.databinding.ObservableList

import io.reactivex.Observable
import androidx.databinding.Observable as DataBindingObservable

/**
 * Emits the raw id of every property change, with no filtering.
 */
fun DataBindingObservable.observe(): Observable<Int> {
    return Observable.create {
        val callback = object : DataBindingObservable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: DataBindingObservable?, propertyId: Int) {
                it.onNext(propertyId)
            }
        }
        // The cancellable is set before the callback is added, so disposing the subscription
        // detaches the callback from the source.
        it.setCancellable {
            removeOnPropertyChangedCallback(callback)
        }
        addOnPropertyChangedCallback(callback)
    }
}

/**
 * Values are wrapped in Nullable because RxJava 2 rejects null items; a getter returning null
 * emits Nullable(null) instead of failing the stream.
 */
fun <T> DataBindingObservable.observeNullable(propertyId: Int, getter: (Int) -> T?, emitInitial: Boolean = false): Observable<Nullable<T>> {
    return Observable.create {
        val callback = object : DataBindingObservable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: DataBindingObservable?, id: Int) {
                // Only a notification whose id equals propertyId exactly emits; changes reported
                // under any other id are ignored.
                if (propertyId == id) {
                    it.onNext(Nullable(getter(id)))
                }
            }
        }
        it.setCancellable {
            removeOnPropertyChangedCallback(callback)
        }
        addOnPropertyChangedCallback(callback)
        // With emitInitial true, the current value is pushed right after registering, e.g. a
        // getter returning 5 and a later change to 7 yields 5 then 7.
        if (emitInitial) {
            it.onNext(Nullable(getter(propertyId)))
        }
    }
}

/**
 * The getter must return non-null, because its result is emitted unwrapped.
 */
fun <T : Any> DataBindingObservable.observe(propertyId: Int, getter: (Int) -> T, emitInitial: Boolean = false): Observable<T> {
    return Observable.create {
        val callback = object : DataBindingObservable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: DataBindingObservable?, id: Int) {
                if (propertyId == id) {
                    it.onNext(getter(id))
                }
            }
        }
        it.setCancellable {
            removeOnPropertyChangedCallback(callback)
        }
        addOnPropertyChangedCallback(callback)
        if (emitInitial) {
            it.onNext(getter(propertyId))
        }
    }
}

fun <T> ObservableList<T>.observeSize(): Observable<Int> {
    return Observable.create {
        val callback = object : ObservableList.OnListChangedCallback<ObservableList<T>>() {
            override fun onChanged(sender: ObservableList<T>?) {
                it.onNext(sender!!.size)
            }

            // Range changes and moves leave the size unchanged, so they emit nothing.
            override fun onItemRangeChanged(sender: ObservableList<T>?, positionStart: Int, itemCount: Int) = Unit
            override fun onItemRangeMoved(sender: ObservableList<T>?, fromPosition: Int, toPosition: Int, itemCount: Int) = Unit

            override fun onItemRangeRemoved(sender: ObservableList<T>?, positionStart: Int, itemCount: Int) {
                it.onNext(sender!!.size)
            }

            override fun onItemRangeInserted(sender: ObservableList<T>?, positionStart: Int, itemCount: Int) {
                it.onNext(sender!!.size)
            }
        }
        it.setCancellable {
            removeOnListChangedCallback(callback)
        }
        addOnListChangedCallback(callback)
    }
}

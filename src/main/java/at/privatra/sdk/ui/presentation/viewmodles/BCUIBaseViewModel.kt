/*
 * Base view model that implements the data binding Observable contract on its own
 * PropertyChangeRegistry, so layouts can observe subclasses. The init block registers a first
 * callback that forwards every change notification to the dependency processor. Subclasses raise
 * changes by id directly, through list size subscriptions, or through notifyDelegate properties
 * that look up their binding id by reflection.
 */
package at.privatra.sdk.ui.presentation.viewmodles

import androidx.databinding.Bindable
import androidx.databinding.Observable
import androidx.databinding.ObservableList
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.presentation.binding.observeSize
import at.privatra.sdk.ui.presentation.viewmodles.viewmodeldependency.BCUIDependencyViewModelProcessor

import kotlin.properties.ObservableProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BCUIBaseViewModel : ViewModel(), Observable {
    private val dependencyProcessor = BCUIDependencyViewModelProcessor(this)

    @Transient
    private var propertyChangeRegistry = PropertyChangeRegistry()

    init {
        addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(observable: Observable?, propertyId: Int) {
                dependencyProcessor.onPropertyChanged(observable, propertyId)
            }
        })
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyChangeRegistry.remove(callback)
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyChangeRegistry.add(callback)
    }

    fun notifyChange() {
        // Id 0 is the data binding id for all properties, so observers refresh every binding at
        // once.
        propertyChangeRegistry.notifyCallbacks(this, 0, null)
    }

    fun notifyPropertyChanged(fieldId: Int) {
        propertyChangeRegistry.notifyCallbacks(this, fieldId, null)
    }

    /**
     * Each time the list's size stream emits, every given property id is notified in the order
     * passed.
     */
    protected fun <T> notifyListSizeChanges(list: ObservableList<T>, vararg propertyIds: Int) {
        list.observeSize().subscribe {
            notifyProperties(*propertyIds)
        }
    }

    private fun notifyProperties(vararg propertyIds: Int) {
        propertyIds.forEach {
            notifyPropertyChanged(it)
        }
    }

    protected fun <T> notifyDelegate(initialValue: T, onChanged: ((T) -> Unit)? = null): ReadWriteProperty<Any?, T> =
        object : ObservableProperty<T>(initialValue) {
            override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
                // Any @Bindable annotation on the getter counts; afterChange runs on every
                // assignment, even when newValue equals oldValue.
                val annotatedWithBindable: Boolean =
                    property.getter.annotations.filterIsInstance<Bindable>().find { true } != null
                if (annotatedWithBindable) {
                    // the generated BR class holds the binding id under the property's name
                    val brClass = Class.forName("at.privatra.sdk.ui.BR")
                    // The property name must match a field in BR exactly, otherwise
                    // getDeclaredField throws NoSuchFieldException; BR fields are static, hence
                    // getInt(null).
                    val brField = brClass.getDeclaredField(property.name)
                    val fieldId = brField.getInt(null)
                    notifyPropertyChanged(fieldId)
                }
                // Runs after the binding notification, and also for properties without @Bindable.
                onChanged?.invoke(newValue)
            }
        }
}

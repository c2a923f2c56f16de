/*
 * Re-raises data binding change events for dependent members of one view model. When a watched
 * property id arrives, each member annotated with BCUIDependent whose value array holds that id
 * has its name mapped to a binding field name. That name is looked up by reflection in the
 * generated BR class, and the resulting id is notified on the same view model. Nothing happens
 * until this is registered as a property changed callback on an observable.
 */
package at.privatra.sdk.ui.presentation.viewmodles.viewmodeldependency

import androidx.databinding.Observable
import at.privatra.sdk.ui.presentation.viewmodles.BCUIBaseViewModel
import kotlin.reflect.KCallable
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.jvmErasure

internal class BCUIDependencyViewModelProcessor(
  private val viewModel: BCUIBaseViewModel
) : Observable.OnPropertyChangedCallback() {

  companion object {
    /**
     * Matches get-prefixed functions with no type parameters that return something other than
     * Unit, so getTitle maps to the name title.
     */
    private fun isGetter(callable: KCallable<*>): Boolean {
      return callable is KFunction<*> &&
          callable.name.startsWith("get") &&
          callable.typeParameters.isEmpty() &&
          callable.returnType.jvmErasure != Unit::class
    }

    /**
     * Two parameters means the receiver plus the single value, because member functions count the
     * instance as a parameter.
     */
    private fun isSetter(callable: KCallable<*>): Boolean {
      return callable is KFunction<*> &&
          callable.name.startsWith("set") &&
          callable.parameters.size == 2 &&
          callable.returnType.jvmErasure == Unit::class
    }

    private fun isBooleanGetter(callable: KCallable<*>): Boolean {
      return callable is KFunction<*> &&
          callable.name.startsWith("is") &&
          callable.typeParameters.isEmpty() &&
          callable.returnType.jvmErasure == Boolean::class
    }

    // Drops the first i characters and lower-cases the first remaining one
    private fun decapitalizeAt(s: String, i: Int): String {
      // For getEnabled with i 3, rest is Enabled and the result is enabled; a name made of only
      // the prefix leaves rest empty, and rest[0] then throws.
      val rest = s.substring(i)
      return Character.toLowerCase(rest[0]) + rest.substring(1)
    }
  }

  override fun onPropertyChanged(observable: Observable?, propertyId: Int) {

    viewModel::class.members.forEach {
      // Only the first BCUIDependent annotation on a member is read.
      val annotation = it.annotations.firstOrNull { it is BCUIDependent }

      if (annotation is BCUIDependent && propertyId in annotation.value) {
        // properties vs. getter/setter
        val name = when {
          // Here or evaluates both checks without short-circuiting; either match strips the
          // three-letter prefix.
          isGetter(it) or isSetter(it) -> decapitalizeAt(it.name, 3)
          isBooleanGetter(it) -> decapitalizeAt(it.name, 2)
          else -> it.name
        }

        val brClass = Class.forName("at.privatra.sdk.ui.BR")
        // getInt(null) reads a static field; a name with no matching BR field throws
        // NoSuchFieldException, which propagates out of onPropertyChanged and skips the remaining
        // members.
        val brFieldId = brClass.getDeclaredField(name).getInt(null)

        viewModel.notifyPropertyChanged(brFieldId)
      }
    }
  }
}

package at.privatra.sdk.ui.presentation.viewmodles.viewmodeldependency

/**
 * The BR ids of the bindable properties that a property depends on.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class BCUIDependent(vararg val value: Int)

/*
 * Box letting possibly null values pass through streams that reject nulls.
 */
package at.privatra.sdk.ui.presentation.binding

data class Nullable<T>(var value: T?)

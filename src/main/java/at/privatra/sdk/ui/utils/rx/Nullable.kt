/*
 * Box that lets a possibly null value travel through Rx streams.
 */
package at.privatra.sdk.ui.utils.rx

internal data class Nullable<T>(var value: T?)

package at.privatra.sdk.ui.business.models

/**
 * PinLength for defining 6-figure Blue Code PIN length [PinViewConfig]
 * @see PinLength
 */
object Pin6 : PinLength(6)

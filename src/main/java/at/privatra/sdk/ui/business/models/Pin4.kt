package at.privatra.sdk.ui.business.models

/**
 * PinLength for defining 4-figure Blue Code PIN length [PinViewConfig]
 * @see PinLength
 */
object Pin4 : PinLength(4)

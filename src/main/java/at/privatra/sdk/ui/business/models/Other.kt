package at.privatra.sdk.ui.business.models

/**
 * PinLength for any PIN length other than 4 and 6 figures
 * @see PinLength
 */
class Other(length: Int) : PinLength(length)

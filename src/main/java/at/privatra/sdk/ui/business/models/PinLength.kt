package at.privatra.sdk.ui.business.models

/**
 * PinLength for PinView configuration
 * @see Pin4
 * @see Pin6
 * @see Other
 *
 * @param length The PIN length
 */
sealed class PinLength(val length: Int) {
    companion object {
        /**
         * Maps 4 and 6 to the shared objects; any other length becomes Other.
         */
        fun initialize(pinLength: Int): PinLength = when (pinLength) {
            4 -> Pin4
            6 -> Pin6
            else -> Other(pinLength)
        }
    }
}

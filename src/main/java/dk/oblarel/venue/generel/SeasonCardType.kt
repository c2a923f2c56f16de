/*
 * Season card kinds keyed by integer code, with reverse lookup.
 */
package dk.oblarel.venue.generel

enum class SeasonCardType(val value: Int) {
    LENT(1),
    NORMAL(2);

    companion object {
        /**
         * Throws NoSuchElementException for a code no entry has.
         */
        fun fromInt(value: Int) = SeasonCardType.values().first { it.value == value }
    }
}

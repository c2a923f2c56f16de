/*
 * Presents a fixed array of enum constants as a read-only indexed list. contains and indexOf
 * accept an element only if h_2.g, given its ordinal and the array, returns that same instance,
 * and the ordinal then serves as its index. Serialization swaps in EnumEntriesSerialized.
 */
package enums

import ee.e
import ee.h_2

import java.io.Serializable

class EnumEntriesList<T : Enum<T>>(@JvmField val entries: Array<T>) : e<T>(), a_2<T>,
    Serializable {

    override fun contains(element: T): Boolean {
        // Also rejects null, since the check runs on Any?.
        if (element as Any? !is Enum<*>) return false
        val ordinal = element.ordinal
        return h_2.g(ordinal, this.entries) === element
    }

    override fun get(index: Int): T {
        val length = this.entries.size
        if (index in 0..length - 1) {
            return this.entries[index]
        }
        throw IndexOutOfBoundsException("index: $index, size: $length")
    }

    override fun e(): Int = this.entries.size

    override fun indexOf(element: T): Int {
        if (element as Any? !is Enum<*>) return -1
        val ordinal = element.ordinal
        if (h_2.g(ordinal, this.entries) !== element) {
            return -1
        }
        return ordinal
    }

    override fun lastIndexOf(element: T): Int = this.indexOf(element)

    private fun writeReplace(): Any {
        return EnumEntriesSerialized(this.entries)
    }
}

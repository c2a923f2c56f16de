/*
 * Serialized form of EnumEntriesList that holds only the array's enum class; on reading it
 * rebuilds the list from that class's enumConstants.
 */
package enums

import java.io.Serializable

class EnumEntriesSerialized<E : Enum<E>>(entries: Array<E>) : Serializable {
    @Suppress("UNCHECKED_CAST")
    @JvmField
    val enumClass: Class<E> = entries.javaClass.componentType!! as Class<E>

    companion object {
        private const val serialVersionUID: Long = 0
    }

    private fun readResolve(): Any {
        return EnumEntriesList(enumClass.enumConstants)
    }
}

/*
 * Negates its Boolean argument: true gives false, and false gives true.
 */
package settings

import kotlin.jvm.internal.Lambda

object ForegroundInverter : Lambda<Boolean>(1), (Boolean) -> Boolean {
    override fun invoke(isForeground: Boolean): Boolean {
        return !isForeground
    }
}

/*
 * Overrides getRandom to return the Random held by a ValueSupplier field.
 */
package app.random

import app.suppliers.ValueSupplier
import java.util.Random

class SecureRandomHolder : JdkRandomWrapper() {

    val randomHolder: ValueSupplier = ValueSupplier(7)

    override fun getRandom(): Random {
        return randomHolder.get() as Random
    }
}

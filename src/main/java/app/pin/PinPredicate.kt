/*
 * Function values: an empty-ByteArray test and two Boolean identity checks.
 */
package app.pin

object PinPredicate {
  val emptyBytesCheck: (ByteArray) -> Boolean = { it.isEmpty() }
  val booleanCheck: (Boolean) -> Boolean = { it }
  val booleanCheckTwo: (Boolean) -> Boolean = { it }
}

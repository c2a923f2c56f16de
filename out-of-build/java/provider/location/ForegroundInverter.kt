/*
 * Returns the negation of its flag, so true gives false.
 */
package provider.location

object ForegroundInverter : (Boolean) -> Boolean {

  override fun invoke(isForeground: Boolean): Boolean {
    return !isForeground
  }
}

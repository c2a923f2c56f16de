/*
 * Combines two untyped values, each cast to Boolean, into a (foreground, locked) pair; a
 * non-Boolean or null input throws on the cast.
 */
package privatra.viewmodel.lambdas

object ForegroundLockedPairLambda : (Any?, Any?) -> Any? {

    override fun invoke(isForeground: Any?, isLocked: Any?): Any? {
        val foreground = isForeground as Boolean
        val locked = isLocked as Boolean
        return Pair(foreground, locked)
    }
}

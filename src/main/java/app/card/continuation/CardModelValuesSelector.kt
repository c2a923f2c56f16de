/*
 * Returns the values of the map passed as the second argument; the first argument is ignored.
 */
package app.card.continuation

object CardModelValuesSelector : (Any?, Any?) -> Any {
    override operator fun invoke(ignored: Any?, cardModels: Any?): Any = (cardModels as Map<*, *>).values
}

/*
 * Holds the requested wakelock state; enable is null when omitted.
 */
package unnamed

data class ToggleMessage (
  val enable: Boolean? = null
)

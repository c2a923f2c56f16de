/*
 * Writes Timber messages to logcat when isLoggable allows, cutting long messages into pieces of at
 * most 4000 characters along line breaks. ASSERT priority is routed to Log.wtf and every other
 * priority to Log.println.
 */
package at.privatra.sdk.ui.utils.timber

import android.util.Log
import timber.log.Timber
import kotlin.math.min

/** Tree that splits messages longer than 4000 characters into chunks for logcat. */
internal class TimberDebugTree : Timber.DebugTree() {
    override fun log(
            priority: Int,
            tag: String?,
            message: String,
            t: Throwable?
    ) {
        if (!isLoggable(tag, priority)) {
            return
        }

        val msgsize = 4000

        // A message of exactly 4000 characters already takes the chunking path.
        if (message.length < msgsize) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message)
            } else {
                Log.println(priority, tag, message)
            }
        } else {
            val topLen = message.length
            var topIdx = 0

            // Each pass handles one line; the inner loop cuts that line into 4000-character
            // chunks. For a 9000-character message with no newline, the chunks are 0–4000,
            // 4000–8000 and 8000–9000.
            while (topIdx < topLen) {
                var index = message.indexOf('\n', topIdx)
                index = if (index == -1) topLen else index
                while (true) {
                    val end = min(index, topIdx + msgsize)
                    val sub: String = message.substring(topIdx, end)
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, sub)
                    } else {
                        Log.println(priority, tag, sub)
                    }
                    if (end >= index) {
                        // skip the newline itself
                        topIdx = end + 1
                        break
                    }
                    topIdx = end
                }
            }
        }
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return false
    }
}

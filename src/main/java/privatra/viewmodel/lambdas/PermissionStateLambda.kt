/*
 * Selects one of three mappers by caseIndex. Case 0 passes the value through, case 1 ANDs a pair
 * of Booleans, and any other index logs a permission result and returns Unit. The companion holds
 * one shared instance per case.
 */
package privatra.viewmodel.lambdas

import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import timber.log.Timber

class PermissionStateLambda(val caseIndex: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? = when (caseIndex) {
        0 -> value
        // Case 1 is true only when both flags are true, such as the pair built by
        // ForegroundLockedPairLambda.
        1 -> {
            // (isForeground, isLocked)
            val states = value as Pair<*, *>
            (states.first as Boolean) && (states.second as Boolean)
        }
        else -> {
            val result = value as PermissionRequest.PermissionResult
            Timber.d("Notification permission request result: ${result.name}")
            Unit
        }
    }

    companion object {
        val IDENTITY = PermissionStateLambda(0)
        val FOREGROUND_AND_LOCKED = PermissionStateLambda(1)
        val NOTIFICATION_PERMISSION = PermissionStateLambda(2)
    }
}

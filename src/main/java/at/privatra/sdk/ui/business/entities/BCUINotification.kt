/*
 * Immutable value for one notification; identifier defaults to 0 when omitted, and isError flags
 * error entries.
 */
package at.privatra.sdk.ui.business.entities

import at.privatra.sdk.token.BCNotificationType

data class BCUINotification(
        val identifier: Long = 0,
        val title: String,
        val message: String,
        val isError: Boolean,
        val notificationType: BCNotificationType
)

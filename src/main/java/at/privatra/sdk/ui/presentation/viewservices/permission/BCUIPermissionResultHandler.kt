package at.privatra.sdk.ui.presentation.viewservices.permission

/**
 * Outcome of a runtime permission request: granted, refused this time, or refused for good.
 */
interface BCUIPermissionResultHandler {
    fun granted()
    fun notGranted()
    fun denied()
}

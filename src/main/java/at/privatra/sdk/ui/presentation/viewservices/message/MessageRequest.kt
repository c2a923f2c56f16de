/*
 * Sealed root of the message requests that MessageServiceImpl dispatches on.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

sealed class MessageRequest

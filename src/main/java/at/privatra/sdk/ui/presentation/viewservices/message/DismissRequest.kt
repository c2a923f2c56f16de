/*
 * Message request without data that dismisses the tagged message dialog.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

object DismissRequest : MessageRequest()

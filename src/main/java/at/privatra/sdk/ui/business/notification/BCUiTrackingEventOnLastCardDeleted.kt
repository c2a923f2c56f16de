/*
 * Stateless tracking singleton with ALL routing, so relays and a local broadcast both get it.
 */
package at.privatra.sdk.ui.business.notification

object BCUiTrackingEventOnLastCardDeleted : BCUiTrackingEvent(BCUiEventType.ALL)

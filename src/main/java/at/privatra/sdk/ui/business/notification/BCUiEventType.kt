package at.privatra.sdk.ui.business.notification

/**
 * Where NotificationRepository delivers an event: INTERNAL to the SDK's own subscribers, EXTERNAL
 * as a local broadcast to the host app, ALL to both.
 */
enum class BCUiEventType {
    INTERNAL, EXTERNAL, ALL
}

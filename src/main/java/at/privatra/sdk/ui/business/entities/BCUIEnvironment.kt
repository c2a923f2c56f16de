package at.privatra.sdk.ui.business.entities

/**
 * The token server environment the hosted screens run against.
 */
enum class BCUIEnvironment {
    PRODUCTION, SANDBOX
}

/*
 * Pairs an action selector with two untyped operands, so that many different deferred steps can be
 * passed around as one zero-argument function. These steps include running a callback then
 * notifying or dismissing a dialog, granting geolocation, starting a scan, checking location
 * services, and toggling biometrics. Each branch casts first and second to the types it needs.
 */
package app.card.continuation

import android.webkit.GeolocationPermissions
import androidx.lifecycle.SavedStateHandle
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.presentation.views.dialog.MessageDialog
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.utils.rx.subscribeIO
import m3.y_2

/**
 * Operands are cast only when invoke runs, so a mismatched pair fails there, not at construction.
 */
class DeferredCardAction(private val selector: Int, private val first: Any?, private val second: Any?) : () -> Any? {
    /**
     * Fixes selector 6 and stores the action as first and the provider as second, which is the
     * layout branch 6 reads.
     */
    constructor(provider: BCUiLocationProviderImpl, action: () -> Any?) : this(6, action, provider)

    override fun invoke(): Any? {
        when (selector) {
            // A null first skips the callback; the notification is still sent.
            0 -> {
                (first as (() -> Any?)?)?.invoke()
                (second as CardRepositoryImpl).sendNotificationOnPaymentConfirmed()
            }
            1 -> (first as bg.b).d.addFirst(second as yf.a_2)
            // Back navigation is raised before the scan starts with the string held in second.
            2 -> (first as BCUiPrisanoViewModel).also { it.navigationEvents.raise(BackNavigationRequest()) }.startScan(second as String)
            3 -> {
                (first as (() -> Any?)?)?.invoke()
                (second as MessageDialog).dismiss()
            }
            // Grants the permission for the origin held in second (allow = true, retain = false).
            // A null callback makes this branch do nothing.
            4 -> (first as GeolocationPermissions.Callback?)?.invoke(second as String, true, false)
            // This is the only branch whose result is not Unit. It returns what first produced,
            // after second has been added to it.
            5 -> return ((first as () -> Any?).invoke() as yf.a_2).also { it.a.add(second as SavedStateHandle) }
            // The action runs only if location services are enabled. Otherwise the dialog opens
            // and the action is not run.
            6 -> (second as BCUiLocationProviderImpl).apply { if (locationService.isLocationServiceEnabled()) (first as () -> Any?).invoke() else openLocationServiceDialog() }
            7 -> (first as BCUiSettingsProviderImpl).also { provider ->
                @Suppress("UNCHECKED_CAST") val cards = second as ArrayList<BCCardMenuSectionItem>
                // If biometrics are on, they are switched off and the menu row whose displayed
                // title matches the localized biometrics string is unchecked. No row changes if
                // none matches.
                if (provider.userRepository.useBiometrics) {
                    provider.userRepository.useBiometrics = false
                    cards.find { it.displayTitle == provider.context.getString(R.string.bcui_settings_biometrics) }?.toggleEnabled = false
                } else {
                    // To enable biometrics, the PIN view opens now and again each time the app
                    // returns to the foreground. Settings are applied on a PIN event, with
                    // biometrics on only after verification by biometrics. Both subscriptions are
                    // held in provider.disposables.
                    provider.notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(biometricsEnabling = true))
                    provider.disposables.a(provider.lifecycleObserver.isForeground().filter { it }.subscribeIO { provider.notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(biometricsEnabling = true)) })
                    provider.disposables.a(provider.notificationRepository.pinViewEvent.subscribeIO { event -> if (event is BCUiPinViewEventOnPinVerifiedWithBiometrics || event is BCUiPinViewEventOnPinCreated || event is BCUiPinViewEventOnPinVerified) provider.setBiometrics(cards, event is BCUiPinViewEventOnPinVerifiedWithBiometrics) })
                }
            }
            else -> (first as vf.c).also { if (it.b == null) it.b = it.a(second as y_2) }
        }
        // Every branch except 5 returns Unit.
        return Unit
    }
}

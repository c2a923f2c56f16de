/*
 * Declares twelve nullable, writable provider slots, one per provider type, which an
 * implementation stores and other code reads back. Nothing in the interface ties one slot to
 * another, so each can be set, replaced or cleared on its own and in any order.
 */
package at.privatra.sdk.ui.business.provider

import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiContextProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider

/**
 * The providers the host app (or the SDK's root screen) has set; null until set.
 */
interface ProviderRepository {
    /**
     * Every slot is a nullable var, so each reader must handle null on every read, since a slot
     * can also be set back to null.
     */
    var bluetoothProvider: BCUiBluetoothProvider?
    var cameraProvider: BCUiCameraProvider?
    var cardProvider: BCUiCardProvider?
    var contextProvider: BCUiContextProvider?
    var customImageProvider: BCUiCustomImageProvider?
    var customLayoutProvider: BCUiCustomLayoutProvider?
    var customOnboardingProvider: BCUiCustomOnboardingProvider?
    var customTextProvider: BCUiCustomTextProvider?
    var extendedCustomTextProvider: BCUiExtendedCustomTextProvider?
    var loadingViewProvider: BCUiLoadingViewProvider?
    var locationProvider: BCUiLocationProvider?
    var settingsProvider: BCUiSettingsProvider?
}

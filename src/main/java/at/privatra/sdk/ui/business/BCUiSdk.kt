/*
 * Exposes a static entry point to the UI SDK: the companion keeps one BCUiSdk instance and
 * forwards every configuration call to it. initialize must run first, since the instance is
 * lateinit and any other companion call before it throws UninitializedPropertyAccessException. The
 * abstract internal members form the contract that BCUiSdkImpl fills in. The companion adds no
 * logic, validation or caching of its own, so each setting lives only in the current instance, and
 * a later initialize call replaces that instance.
 */
package at.privatra.sdk.ui.business

import android.app.Application
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.settings.BCUiConfig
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
 * Abstract so that callers only reach an implementation through the companion functions below.
 */
abstract class BCUiSdk {

    companion object {

        /**
         * Assigned only by initialize; being lateinit, reading it earlier throws instead of
         * returning null.
         */
        private lateinit var instance: BCUiSdk

        /**
         * Each call builds a fresh instance through BCUiSdkImpl.createInstance and overwrites the
         * stored reference; the companion does not re-send earlier setter values to the new one.
         * customLegalProvider defaults to null when omitted.
         */
        fun initialize(context: Application, config: BCUiConfig, customLegalProvider: BCCustomLegalProvider? = null) {
            instance = BCUiSdkImpl.createInstance(context, config, customLegalProvider)
        }

        /**
         * Like every setter below, this only forwards to the stored instance, so it must be called
         * after initialize.
         */
        fun setContextProvider(contextProvider: BCUiContextProvider) {
            instance.setContextProvider(contextProvider)
        }

        fun setCardProvider(provider: BCUiCardProvider) {
            instance.setCardProvider(provider)
        }

        fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider) {
            instance.setCustomImageProvider(customImageProvider)
        }

        fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider) {
            instance.setCustomTextProvider(customTextProvider)
        }

        fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider) {
            instance.setExtendedCustomTextProvider(extendedCustomTextProvider)
        }

        fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
            instance.setCustomLayoutProvider(customLayoutProvider)
        }

        fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
            instance.setLoadingViewProvider(loadingViewProvider)
        }

        fun setCameraProvider(provider: BCUiCameraProvider) {
            instance.setCameraProvider(provider)
        }

        fun setBluetoothProvider(provider: BCUiBluetoothProvider) {
            instance.setBluetoothProvider(provider)
        }

        fun setSettingsProvider(provider: BCUiSettingsProvider) {
            instance.setSettingsProvider(provider)
        }

        fun setLocationProvider(provider: BCUiLocationProvider) {
            instance.setLocationProvider(provider)
        }

        fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
            instance.setPinHandlingMode(pinHandlingMode)
        }

        /**
         * Accepts null on both the public and the abstract side, unlike setSdkHost, whose public
         * form requires a non-null host even though the abstract one accepts null.
         */
        fun setUrlScheme(urlScheme: String?) {
            instance.setUrlScheme(urlScheme)
        }

        fun setSdkHost(sdkHost: String) {
            instance.setSdkHost(sdkHost)
        }

        /**
         * The companion keeps no copy of these flags; the value exists only in the instance it was
         * forwarded to.
         */
        fun setVibrate(vibrate: Boolean) {
            instance.setVibrate(vibrate)
        }

        fun setPlaySound(playSound: Boolean) {
            instance.setPlaySound(playSound)
        }

        fun setUseBiometrics(useBiometrics: Boolean) {
            instance.setUseBiometrics(useBiometrics)
        }

        fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider) {
            instance.setCustomOnboardingProvider(customOnboardingProvider)
        }

        /**
         * Suspends until the instance's own hasOnboardedCards returns; the result is typed Any, so
         * callers must check its runtime type before use.
         */
        suspend fun hasOnboardedCards(): Any {
            return instance.hasOnboardedCards()
        }
    }

    /**
     * Provider parameters are nullable here while the public setters take non-null values, so only
     * code inside this module can pass null through these methods.
     */
    internal abstract fun setContextProvider(contextProvider: BCUiContextProvider?)
    internal abstract fun setCardProvider(cardProvider: BCUiCardProvider?)
    internal abstract fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider?)
    internal abstract fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider?)
    internal abstract fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider?)
    internal abstract fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider?)
    internal abstract fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider?)
    internal abstract fun setCameraProvider(cameraProvider: BCUiCameraProvider?)
    internal abstract fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider?)
    internal abstract fun setSettingsProvider(settingsProvider: BCUiSettingsProvider?)
    internal abstract fun setLocationProvider(locationProvider: BCUiLocationProvider?)
    /**
     * The pin mode and the three boolean flags are non-nullable in both the public and the
     * abstract signatures.
     */
    internal abstract fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode)
    internal abstract fun setUrlScheme(urlScheme: String?)
    internal abstract fun setSdkHost(sdkHost: String?)
    internal abstract fun setVibrate(vibrate: Boolean)
    internal abstract fun setPlaySound(playSound: Boolean)
    internal abstract fun setUseBiometrics(useBiometrics: Boolean)
    internal abstract fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider?)
    internal abstract suspend fun hasOnboardedCards(): Any
}

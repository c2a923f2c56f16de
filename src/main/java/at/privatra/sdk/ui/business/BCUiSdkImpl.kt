/*
 * Connects the UI SDK's public calls to the token and Bluetooth managers and to repositories
 * supplied by Koin. createInstance builds an object and runs initialize on it. initialize starts
 * the token manager, starts Bluetooth only if enabled, stores the config in the settings
 * repository and registers the injected loading view provider. After that, each setter writes
 * straight into the settings, user or provider repository, so code reading those repositories sees
 * the new value. setSdkHost and setUrlScheme change the config object stored during initialize, so
 * they depend on initialize having run first.
 */
package at.privatra.sdk.ui.business

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.toBluetoothEnvironment
import at.privatra.sdk.ui.business.models.toTokenEnvironment
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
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
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

import org.koin.core.component.inject

class BCUiSdkImpl : BCUiSdk(), KoinComponent {
    
    companion object {
        /**
         * Callers of this factory get an object whose settings repository already holds the
         * config.
         */
        fun createInstance(context: Application, config: BCUiConfig, customLegalProvider: BCCustomLegalProvider?): BCUiSdk {
            return BCUiSdkImpl().apply { initialize(context, config, customLegalProvider) }
        }
    }
    
    /**
     * Koin resolves each of these dependencies lazily on first access, so the Koin graph must be
     * set up before initialize reads them.
     */
    private val settingsRepository by inject<SettingsRepository>()
    private val userRepository by inject<UserRepository>()
    private val providerRepository by inject<ProviderRepository>()
    private val loadingViewProvider by inject<BCUiLoadingViewProvider>()
    private val tokenManager by inject<BCTokenManager>()
    
    fun initialize(context: Application, config: BCUiConfig, customLegalProvider: BCCustomLegalProvider?) {
        val sdkEnv = config.sdkEnvironment
        val bcUiEnablePrisaNo = config.enablePrisaNo
        // The token manager starts with the environment mapped from the SDK environment, and an
        // InitializeSdkCallback receives the result. The custom legal provider, which may be null,
        // is then passed to the object that init returns.
        BCTokenManager.Instance.init(context, sdkEnv.toTokenEnvironment(), InitializeSdkCallback()).setCustomLegalProvider(customLegalProvider)
        
        // The comparison with true means a null flag behaves like false, so Bluetooth is started
        // only when PrisaNo is explicitly enabled.
        if (bcUiEnablePrisaNo == true) {
            BCBluetoothManager.Instance.init(context, sdkEnv.toBluetoothEnvironment())
        }
        
        // The config must be stored here first, because hasOnboardedCards, setSdkHost and
        // setUrlScheme all read it from this repository.
        settingsRepository.config = config
        
        // Registers the Koin-supplied loading view as the starting provider; a later
        // setLoadingViewProvider call replaces it.
        setLoadingViewProvider(loadingViewProvider)
        
        // When the app does not support dark mode, night mode is forced off for the whole app;
        // otherwise the current default night mode is left as it is.
        if (!config.appSupportsDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
    
    internal override suspend fun hasOnboardedCards(): Boolean {
        // Turns the callback API into a suspend call through awaitCallback. It asks about the host
        // currently in the config, which setSdkHost may have changed since initialize.
        return awaitCallback { callback -> tokenManager.hasOnboardedCards(settingsRepository.config.sdkHost, callback) }
    }
    
    /**
     * A null argument is stored as it is, replacing any earlier provider; the other provider
     * setters below behave the same way.
     */
    internal override fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider?) {
        providerRepository.bluetoothProvider = bluetoothProvider
    }
    
    internal override fun setCameraProvider(cameraProvider: BCUiCameraProvider?) {
        providerRepository.cameraProvider = cameraProvider
    }
    
    internal override fun setCardProvider(cardProvider: BCUiCardProvider?) {
        providerRepository.cardProvider = cardProvider
    }
    
    internal override fun setContextProvider(contextProvider: BCUiContextProvider?) {
        providerRepository.contextProvider = contextProvider
    }
    
    internal override fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider?) {
        providerRepository.customImageProvider = customImageProvider
    }
    
    internal override fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider?) {
        providerRepository.customLayoutProvider = customLayoutProvider
    }
    
    internal override fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider?) {
        providerRepository.customOnboardingProvider = customOnboardingProvider
    }
    
    internal override fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider?) {
        providerRepository.customTextProvider = customTextProvider
    }
    
    internal override fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider?) {
        providerRepository.extendedCustomTextProvider = extendedCustomTextProvider
    }
    
    internal override fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider?) {
        providerRepository.loadingViewProvider = loadingViewProvider
    }
    
    internal override fun setLocationProvider(locationProvider: BCUiLocationProvider?) {
        providerRepository.locationProvider = locationProvider
    }
    
    internal override fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
        userRepository.pinHandlingMode = pinHandlingMode
    }
    
    internal override fun setPlaySound(playSound: Boolean) {
        userRepository.canPlaySound = playSound
    }
    
    /**
     * Changes the host on the stored config object in place, so later hasOnboardedCards calls
     * query the new host.
     */
    internal override fun setSdkHost(sdkHost: String?) {
        settingsRepository.config.sdkHost = sdkHost
    }
    
    internal override fun setSettingsProvider(settingsProvider: BCUiSettingsProvider?) {
        providerRepository.settingsProvider = settingsProvider
    }
    
    internal override fun setUrlScheme(urlScheme: String?) {
        settingsRepository.config.urlScheme = urlScheme
    }
    
    internal override fun setUseBiometrics(useBiometrics: Boolean) {
        userRepository.useBiometrics = useBiometrics
    }
    
    internal override fun setVibrate(vibrate: Boolean) {
        userRepository.canVibrate = vibrate
    }
}

/*
 * Holds one instance of each UI provider interface, from Bluetooth, camera and card through custom
 * images, layouts, onboarding and texts to loading views, location and settings, so other UI code
 * can look them up in one place. Each slot is a plain mutable field with a matching getter and
 * setter. Nothing is assigned at construction, so each getter returns null until its slot is set.
 * Setting a slot again replaces the earlier provider. The class also exposes the shared Koin
 * container through KoinComponent.
 */
package at.privatra.sdk.ui.business.provider;

import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider;
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider;
import at.privatra.sdk.ui.features.provider.BCUiCardProvider;
import at.privatra.sdk.ui.features.provider.BCUiContextProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider;
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider;
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider;
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider;
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider;
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider;
import at.privatra.sdk.ui.injection.KoinComponent;
import at.privatra.sdk.ui.injection.KoinContext;

import org.koin.core.Koin;

public final class ProviderRepositoryImpl implements ProviderRepository, KoinComponent {
    /**
     * The fields are public as well as wrapped by accessors, so code can assign them directly
     * without going through the setters, and none of them is checked for null.
     */
    public BCUiBluetoothProvider bluetoothProvider;
    public BCUiCameraProvider cameraProvider;
    public BCUiCardProvider cardProvider;
    public BCUiContextProvider contextProvider;
    public BCUiCustomImageProvider customImageProvider;
    public BCUiCustomLayoutProvider customLayoutProvider;
    public BCUiCustomOnboardingProvider customOnboardingProvider;
    public BCUiCustomTextProvider customTextProvider;
    /**
     * The extended text provider is a separate slot from customTextProvider, so setting one leaves
     * the other unchanged.
     */
    public BCUiExtendedCustomTextProvider extendedCustomTextProvider;
    public BCUiLoadingViewProvider loadingViewProvider;
    public BCUiLocationProvider locationProvider;
    public BCUiSettingsProvider settingsProvider;

    /**
     * Getters return the field directly, with no default and no lazy creation, so callers must
     * handle null for any provider that was never set.
     */
    public BCUiBluetoothProvider getBluetoothProvider() {
        return this.bluetoothProvider;
    }

    public BCUiCameraProvider getCameraProvider() {
        return this.cameraProvider;
    }

    public BCUiCardProvider getCardProvider() {
        return this.cardProvider;
    }

    public BCUiContextProvider getContextProvider() {
        return this.contextProvider;
    }

    public BCUiCustomImageProvider getCustomImageProvider() {
        return this.customImageProvider;
    }

    public BCUiCustomLayoutProvider getCustomLayoutProvider() {
        return this.customLayoutProvider;
    }

    public BCUiCustomOnboardingProvider getCustomOnboardingProvider() {
        return this.customOnboardingProvider;
    }

    public BCUiCustomTextProvider getCustomTextProvider() {
        return this.customTextProvider;
    }

    public BCUiExtendedCustomTextProvider getExtendedCustomTextProvider() {
        return this.extendedCustomTextProvider;
    }

    /**
     * Returns the shared KoinContext container, like KoinComponent's default getKoin.
     */
    public Koin getKoin() {
        // Reads KoinContext.INSTANCE on every call instead of caching it, so the result follows
        // whichever container is current at that moment.
        return KoinContext.INSTANCE.getKoin();
    }

    public BCUiLoadingViewProvider getLoadingViewProvider() {
        return this.loadingViewProvider;
    }

    public BCUiLocationProvider getLocationProvider() {
        return this.locationProvider;
    }

    public BCUiSettingsProvider getSettingsProvider() {
        return this.settingsProvider;
    }

    /**
     * Setters store the argument as is: null is accepted and empties the slot, and any earlier
     * provider is dropped without notice.
     */
    public void setBluetoothProvider(BCUiBluetoothProvider provider) {
        this.bluetoothProvider = provider;
    }

    public void setCameraProvider(BCUiCameraProvider provider) {
        this.cameraProvider = provider;
    }

    public void setCardProvider(BCUiCardProvider provider) {
        this.cardProvider = provider;
    }

    public void setContextProvider(BCUiContextProvider provider) {
        this.contextProvider = provider;
    }

    public void setCustomImageProvider(BCUiCustomImageProvider provider) {
        this.customImageProvider = provider;
    }

    public void setCustomLayoutProvider(BCUiCustomLayoutProvider provider) {
        this.customLayoutProvider = provider;
    }

    public void setCustomOnboardingProvider(BCUiCustomOnboardingProvider provider) {
        this.customOnboardingProvider = provider;
    }

    public void setCustomTextProvider(BCUiCustomTextProvider provider) {
        this.customTextProvider = provider;
    }

    public void setExtendedCustomTextProvider(BCUiExtendedCustomTextProvider provider) {
        this.extendedCustomTextProvider = provider;
    }

    public void setLoadingViewProvider(BCUiLoadingViewProvider provider) {
        this.loadingViewProvider = provider;
    }

    public void setLocationProvider(BCUiLocationProvider provider) {
        this.locationProvider = provider;
    }

    public void setSettingsProvider(BCUiSettingsProvider provider) {
        // As with every other slot, no validation happens, so getSettingsProvider returns exactly
        // the instance passed here until it is replaced.
        this.settingsProvider = provider;
    }
}

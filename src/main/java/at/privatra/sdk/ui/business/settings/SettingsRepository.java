/*
 * Declares the settings store for the UI SDK. It covers the current BCUiConfig, locales and
 * supported languages, test-environment and user-agent data, and the retailer, promo, lookup and
 * loyalty strings. It also holds m-commerce and mini-app data and whether the URL scheme is
 * cleared on background.
 */
package at.privatra.sdk.ui.business.settings;

import androidx.core.os.LocaleListCompat;

import at.privatra.sdk.token.BCLanguage;
import at.privatra.sdk.token.BCTutorial;
import at.privatra.sdk.ui.business.models.MCommerceData;
import at.privatra.sdk.ui.business.models.MiniAppData;

import kotlin.coroutines.Continuation;

import java.util.List;

public interface SettingsRepository {
    void clearUrlScheme();

    boolean getClearUrlSchemeOnBackground();

    BCUiConfig getConfig();

    LocaleListCompat getLocales();

    String getLookupData();

    String getLoyaltyData();

    MCommerceData getMCommerceData();

    MiniAppData getMiniAppData();

    String getMiniAppId();

    String getPromoCode();

    String getRetailer();

    List<BCLanguage> getSupportedLanguages();

    String getUserAgent();

    boolean isTestEnvironment();

    /**
     * Kotlin suspend function seen from Java: the Object result is either the BCTutorial or the
     * suspension marker, with the value then delivered through the continuation.
     */
    Object requestTutorial(Continuation<? super BCTutorial> continuation);

    void resetSdk();

    void setClearUrlSchemeOnBackground(boolean clearOnBackground);

    void setConfig(BCUiConfig config);

    void setMiniAppData(MiniAppData miniAppData);

    void setMiniAppId(String miniAppId);
}

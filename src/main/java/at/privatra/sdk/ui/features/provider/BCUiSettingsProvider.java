package at.privatra.sdk.ui.features.provider;

import java.util.List;

import at.privatra.sdk.token.BCCardMenuSectionItem;

/**
 * The items the settings screen shows in addition to the card menu's.
 */
public interface BCUiSettingsProvider {
    List<BCCardMenuSectionItem> getCustomSettings();
}

/*
 * Public settings fragment type; its factory hands the card menu to the internal implementation's
 * createInstance.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiSettingsFragment : BCUiBaseFragment() {

    companion object {
        fun createInstance(cardMenu: BCCardMenu): BCUiSettingsFragment = BCUiSettingsFragmentImpl.createInstance(cardMenu)
    }
}

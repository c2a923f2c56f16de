/*
 * Holds the FragmentActivity given at construction as the provider's activity.
 */
package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.FragmentActivity

class BCUiContextProviderImpl(override val activity: FragmentActivity) : BCUiContextProvider

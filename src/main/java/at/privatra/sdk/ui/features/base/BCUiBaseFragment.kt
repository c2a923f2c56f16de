package at.privatra.sdk.ui.features.base

import at.privatra.sdk.ui.presentation.views.BCUIBaseFragment

/**
 * The SDK's fragments share one root, [BCUIBaseFragment].
 */
typealias BCUiBaseFragment = BCUIBaseFragment

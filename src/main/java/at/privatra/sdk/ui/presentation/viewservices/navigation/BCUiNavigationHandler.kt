package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiNavigationHandler : BCUiBaseFragment() {

    /**
     * Subclasses may override this. It stays CONTAINER unless changed.
     */
    open var mode : Mode = Mode.CONTAINER

    enum class Mode {
        /**
         * To distinguish between a bottom sheet in the container.
         */
        CONTAINER,

        /**
         * To distinguish between a bottom sheet that is shown as an overlay.
         */
        OVERLAY;
    }
}

package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiPinFragment : BCUiBaseFragment() {
    /**
     * All flags default to false. They are stored in the fragment arguments and read back in
     * onViewCreated to initialize the view model.
     */
    companion object {
        /**
         * Creates a new instance of [BCUiPinFragment]
         * @param changePin Flag indicating if the PIN is changed
         * @param useBiometrics Flag indicating if biometrics can be used
         * @param showPinInfoButton Flag indicating if the info button should appear
         */
        fun createInstance(
            changePin: Boolean = false,
            useBiometrics: Boolean = false,
            showPinInfoButton: Boolean = false
        ): BCUiPinFragment = BCUiPinFragmentImpl.createInstance(changePin, useBiometrics, showPinInfoButton)
    }
}

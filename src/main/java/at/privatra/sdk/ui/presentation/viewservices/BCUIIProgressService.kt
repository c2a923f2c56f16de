package at.privatra.sdk.ui.presentation.viewservices

/**
 * Shows or hides the progress spinner of a page.
 */
interface BCUIIProgressService {
    var progressVisible: Boolean
}

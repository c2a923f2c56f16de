/*
 * Supplies the welcome screen with brand settings read once from the settings repository and turns
 * the continue action into navigation requests through the pin service.
 */
package at.privatra.sdk.ui.features.welcome

import android.net.Uri

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService

import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Both dependencies are passed through the constructor.
 */
internal class BCUiWelcomeViewModel(settingsRepository: SettingsRepository, private val pinService: PinService) :
    ViewModel() {

    private val disposables = CompositeDisposable()

    /**
     * Kept private so only this class can emit requests; the fragment sees only the read-only
     * navigationRequest view of it.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()

    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    /**
     * Read once at construction, so later config changes do not reach an existing view model; null
     * means the screen uses its defaults.
     */
    val welcomePageVideo: Uri? = settingsRepository.config.welcomePageVideo
    val welcomePagePrimaryColor: Int? = settingsRepository.config.welcomePagePrimaryColor
    val welcomePageSecondaryColor: Int? = settingsRepository.config.welcomePageSecondaryColor

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /**
     * The mutable request object is handed to the pin service, which decides which screen comes
     * next.
     */
    fun toLegalOrPinView() {
        pinService.toLegalOrPinView(navigationRequestImpl)
    }
}

/*
 * Builds the list of menu entries for the card settings screen on every call, based on lock state,
 * configuration and user preferences. The toggle and action entries carry blocks that write back
 * to UserRepository, PinRepository or CardRepository, or that post a reset event through
 * NotificationRepository. The entries come in a fixed order. The legal link comes first, then the
 * preference and PIN entries that appear only while unlocked, then the default-card conversion and
 * any caller-supplied items, and the reset entry always comes last. The class also acts as a
 * Disposable backed by a CompositeDisposable that getCustomSettings recreates once it has been
 * disposed.
 */
package at.privatra.sdk.ui.features.provider

import android.content.Context
import at.privatra.sdk.token.BCCardMenuItemType
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.getResourceUriString
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

internal class BCUiSettingsProviderImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val userRepository: UserRepository,
    private val pinRepository: PinRepository,
    private val lifecycleObserver: LifecycleObserver,
    private val cardRepository: CardRepository,
    private val settingsRepository: SettingsRepository,
) : BCUiSettingsProvider, Disposable {

    /**
     * Extra entries are read on each build and inserted just before the reset entry. A null value
     * or an empty list adds nothing, so set this before calling getCustomSettings.
     */
    internal var additionalSettingItems: List<BCCardMenuSectionItem>? = null
    private var disposables = CompositeDisposable()

    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed(): Boolean = disposables.isDisposed

    override fun getCustomSettings(): List<BCCardMenuSectionItem> {
        // Swapping in a new CompositeDisposable makes isDisposed report false again after a
        // dispose, because a disposed composite cannot be reused.
        if (isDisposed())
            disposables = CompositeDisposable()
        // blockingFirst blocks the calling thread until isLocked emits its first value.
        val isLocked = pinRepository.isLocked.blockingFirst()
        val settings = mutableListOf<BCCardMenuSectionItem>()

        if (settingsRepository.config.enableLegalPage) {
            // The legal entry needs both the config flag and a non-null privacy URL, and that URL
            // becomes the entry's URL target.
            BCTokenManager.Instance.get().privacyUrl?.let {
                settings.add(
                    BCCardMenuSectionItem(
                        context.getResourceUriString(R.drawable.bcui_ic_legal),
                        it,
                        context.getCustomString(R.string.bcui_legal_title),
                        null,
                        BCCardMenuItemType.URL,
                        false
                    )
                )
            }
        }

        if (!isLocked) {
            // The biometrics toggle starts from the current stored value, and each tap inverts it,
            // so the menu state and repository stay in step.
            if (pinRepository.isBiometricsAvailable && userRepository.pinVerificationEnabled) {
                settings.add(BCCardMenuSectionItem(
                    context.getResourceUriString(R.drawable.bcui_ic_biometrics),
                    null,
                    context.getString(R.string.bcui_settings_biometrics),
                    null,
                    BCCardMenuItemType.TOGGLE,
                    userRepository.useBiometrics
                ).apply {
                    setCustomActionBlock {
                        userRepository.useBiometrics = !userRepository.useBiometrics
                    }
                })
            }

            settings.add(BCCardMenuSectionItem(
                context.getResourceUriString(R.drawable.bcui_ic_sound),
                null,
                context.getString(R.string.bcui_settings_sound),
                null,
                BCCardMenuItemType.TOGGLE,
                userRepository.canPlaySound
            ).apply {
                setCustomActionBlock {
                    userRepository.canPlaySound = !userRepository.canPlaySound
                }
            })
            settings.add(BCCardMenuSectionItem(
                context.getResourceUriString(R.drawable.bcui_ic_vibration),
                null,
                context.getString(R.string.bcui_settings_vibrate),
                null,
                BCCardMenuItemType.TOGGLE,
                userRepository.canVibrate
            ).apply {
                setCustomActionBlock {
                    userRepository.canVibrate = !userRepository.canVibrate
                }
            })
            // PIN change is offered only when PIN verification is enabled, which is the same
            // condition that gates the biometrics toggle above.
            if (userRepository.pinVerificationEnabled) {
                settings.add(BCCardMenuSectionItem(
                    context.getResourceUriString(R.drawable.bcui_ic_change_pin),
                    null,
                    context.getString(R.string.bcui_settings_changePin),
                    null,
                    BCCardMenuItemType.CUSTOM_ACTION,
                    false
                ).apply {
                    setCustomActionBlock {
                        pinRepository.startChangePin()
                    }
                })
            }
        }
        // The lock state is read a second time, so this block can disagree with the first check if
        // the lock changed in between.
        if (!(pinRepository.isLocked.blockingFirst())) {
            // The convert entry appears only when no card has the id DEFAULT_CARD and a default
            // card is still available.
            if (!cardRepository.getCardIds().blockingFirst().contains("DEFAULT_CARD") && cardRepository.isDefaultCardAvailable()) {
                settings.add(BCCardMenuSectionItem(
                    context.getResourceUriString(R.drawable.bcui_ic_credit_card),
                    null,
                    context.getCustomString(R.string.bcui_cardcell_default_additionalcard_button),
                    null,
                    BCCardMenuItemType.CUSTOM_ACTION,
                    false
                ).apply {
                    setCustomActionBlock {
                        cardRepository.convertDefaultToAdditionalCard()
                    }
                })
            }
        }
        additionalSettingItems?.let {
            settings.addAll(it)
        }
        // The reset entry is appended unconditionally. For example, while locked with no privacy
        // URL and no extra items, the list contains only this entry.
        settings.add(BCCardMenuSectionItem(
            context.getResourceUriString(R.drawable.bcui_ic_reset),
            null,
            context.getCustomString(R.string.bcui_settings_resetApp),
            null,
            BCCardMenuItemType.CUSTOM_ACTION_WARNING,
            false
        ).apply {
            // Asks first; the root's reset dialog then restores the app to the initial state.
            setCustomActionBlock {
                notificationRepository.post(BCUiPaymentViewEventOnSdkResetClicked)
            }
        })
        return settings
    }
}

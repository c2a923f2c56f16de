/*
 * Groups every factory in this package into four Koin modules and exposes them as one list for the
 * host to load. Services, repositories and providers are singles, each created once on first
 * request and then shared. View models use Koin's viewModel definition, which ties each instance
 * to the Android ViewModel lifecycle. Each factory pulls its constructor arguments from the scope
 * by type, so a definition can only be built once every type it needs is registered in some loaded
 * module.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.prisano.PrisaNoRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Class providing [Modules] used for depenency injection.
 */
object InjectionModules {

    /**
     * Service singles; bind adds the interface as a second lookup type, so a caller can ask for
     * ProgressService instead of the concrete implementation.
     */
    private val serviceModule = module {
        single(definition = ProgressServiceImplFactory()) bind ProgressService::class
        single(definition = ReviewServiceImplFactory()) bind ReviewService::class
        single(definition = NotificationServiceImplFactory()) bind NotificationService::class
        // No bind is added here, so LocationServiceImpl can be resolved only by its concrete
        // class.
        single(definition = LocationServiceImplFactory())
        single(definition = DeviceServiceImplFactory()) bind DeviceService::class
        single(definition = OnboardingServiceImplFactory()) bind OnboardingService::class
        single(definition = PinServiceImplFactory()) bind PinService::class
    }

    /**
     * Repository singles, each bound to its interface so that dependents can request the abstract
     * type and still receive the shared instance.
     */
    private val repositoryModule = module {
        single(definition = ProviderRepositoryImplFactory()) bind ProviderRepository::class
        single(definition = SettingsRepositoryImplFactory()) bind SettingsRepository::class
        single(definition = UserRepositoryImplFactory()) bind UserRepository::class
        single(definition = NotificationRepositoryImplFactory()) bind NotificationRepository::class
        single(definition = PinRepositoryImplFactory()) bind PinRepository::class
        single(definition = CardRepositoryImplFactory()) bind CardRepository::class
        single(definition = PrisaNoRepositoryImplFactory()) bind PrisaNoRepository::class
    }

    private val providerModule = module {
        single(definition = BCUiSettingsProviderImplFactory()) bind BCUiSettingsProvider::class
        // Unbound, like the location service: only BCUiLoadingViewProviderImpl itself can be
        // resolved.
        single(definition = BCUiLoadingViewProviderImplFactory())
        single(definition = BCUiCardProviderImplFactory()) bind BCUiCardProvider::class
    }

    /**
     * Koin's viewModel DSL hands creation to the Android ViewModelProvider, so each instance lives
     * as long as its ViewModelStoreOwner rather than for the whole app.
     */
    private val viewModelModule = module {
        viewModel(definition = BCUiPrivatraViewModelFactory())
        viewModel(definition = BCUiWebViewViewModelFactory())
        viewModel(definition = BCUiVasWebViewViewModelFactory())
        viewModel(definition = BCUiDialogViewModelFactory())
        viewModel(definition = BCUiScanViewModelFactory())
        viewModel(definition = BCUiSettingsViewModelFactory())
        viewModel(definition = BCUiTutorialViewModelFactory())
        viewModel(definition = TutorialPageViewModelFactory())
        viewModel(definition = BCUiPinViewModelFactory())
        viewModel(definition = ChooseProductViewModelFactory())
        viewModel(definition = GenericChooserViewModelFactory())
        viewModel(definition = BottomSheetViewModelFactory())
        viewModel(definition = CardCellViewModelFactory())
        viewModel(definition = CardContainerViewModelFactory())
        viewModel(definition = BCUiCardViewModelFactory())
        viewModel(definition = BCUiPaymentViewModelFactory())
        viewModel(definition = BCUiPrisanoViewModelFactory())
        viewModel(definition = BCUiWelcomeViewModelFactory())
        viewModel(definition = BCUiLegalViewModelFactory())
    }

    /**
     * Instances, and the gets inside their factories, are only resolved when an instance is first
     * requested, so list order does not restrict which module may depend on another; leaving a
     * module out makes any get that needs its types throw at creation time.
     */
    val modules: List<Module> = listOf(
        serviceModule,
        repositoryModule,
        providerModule,
        viewModelModule
    )

}

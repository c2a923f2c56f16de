/*
 * Builds the Koin dependency graph through one function class whose integer moduleId picks what
 * each call does. Ids 0 to 3 each fill a Koin Module that is passed in: card, settings and
 * loading-view providers, repositories and managers, view services, and ViewModels. Any other id,
 * used by koinStarter, expects a KoinApplication instead. It registers the Android application,
 * turns the four module instances into real Modules and loads them. So only koinStarter needs to
 * be handed to Koin's start-up; the other four run from inside it. Passing the wrong argument type
 * for an id fails with a ClassCastException.
 */
package app.injection.modules

import android.content.SharedPreferences
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.prisano.PrisaNoRepository
import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.notification.NotificationRepositoryImpl
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.provider.ProviderRepositoryImpl
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.business.user.UserRepositoryImpl
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewModel
import at.privatra.sdk.ui.features.prisano.product.ChooseProductViewModel
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
//out-of-build import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.definition.Definition
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin module declarations; [moduleId] selects which module (or the Koin start-up) this lambda builds.
 */
internal class ModuleDefinitions(arity: Int, val moduleId: Int) : Lambda<Unit>(arity), (Any?) -> Unit {
    /**
     * Five shared instances, one per moduleId; the arity of 1 matches the single argument invoke
     * takes.
     */
    companion object {
        /**
         * JvmField exposes each instance as a plain static field, with no getter.
         */
        @JvmField
        val providerModule = ModuleDefinitions(1, moduleId = 0)
        @JvmField
        val repositoryModule = ModuleDefinitions(1, moduleId = 1)
        @JvmField
        val serviceModule = ModuleDefinitions(1, moduleId = 2)
        @JvmField
        val viewModelModule = ModuleDefinitions(1, moduleId = 3)
        /**
         * Id 4 matches no numbered branch and so falls through to else; any id outside 0 to 3
         * would behave the same way.
         */
        @JvmField
        val koinStarter = ModuleDefinitions(1, moduleId = 4)
    }

    /**
     * The casts of ServiceDefinitions values to Definition<T> cannot check T at runtime, so a
     * definition that returns another type is only caught later, where the instance is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        // Each branch casts p1 to the type its id expects, so the id and the argument must always
        // be paired correctly.
        when (moduleId) {
            0 -> {
                (p1 as Module).let {
                    // singleOf fills every constructor parameter with a get() from the graph, and
                    // bind adds the interface as a second key for the same single instance.
                    it.singleOf(::BCUiSettingsProviderImpl) bind BCUiSettingsProvider::class
                    it.singleOf(::BCUiLoadingViewProviderImpl) bind BCUiLoadingViewProvider::class
                    it.singleOf(::BCUiCardProviderImpl) bind BCUiCardProvider::class
                }
            }

            // Singles here are built lazily on first request, so the order of definitions inside
            // the module does not affect how they resolve.
            1 -> {
                (p1 as Module).let {
                    // These types are built by explicit definition lambdas instead of constructor
                    // references, so their creation logic lives in ServiceDefinitions.
                    it.single<SharedPreferences>(definition = ServiceDefinitions.sharedPreferencesDefinition as Definition<SharedPreferences>)
                    // Like SharedPreferences above, the token and Bluetooth managers come from
                    // prebuilt lambdas, and each lambda's result is shared as one instance.
                    it.single<BCTokenManager>(definition = ServiceDefinitions.tokenManagerDefinition as Definition<BCTokenManager>)
                    it.single<BCBluetoothManager>(definition = ServiceDefinitions.bluetoothManagerDefinition as Definition<BCBluetoothManager>)
                    // Each implementation is reachable both by its own class and by the repository
                    // interface it is bound to.
                    it.singleOf(::ProviderRepositoryImpl) bind ProviderRepository::class
                    it.singleOf(::SettingsRepositoryImpl) bind SettingsRepository::class
                    it.singleOf(::UserRepositoryImpl) bind UserRepository::class
                    it.singleOf(::NotificationRepositoryImpl) bind NotificationRepository::class
                    it.singleOf(::PinRepositoryImpl) bind PinRepository::class
                    it.singleOf(::CardRepositoryImpl) bind CardRepository::class
                    it.singleOf(::PrisaNoRepositoryImpl) bind PrisaNoRepository::class
                }
            }

            // Service definitions mix two lifetimes: factory creates a new object on every
            // injection, while single keeps one for the whole application.
            2 -> {
                (p1 as Module).let {
                    // These five services are factories, so each class that injects one gets its
                    // own instance rather than a shared one.
                    it.factory<NavigationService>(definition = ServiceDefinitions.navigationServiceDefinition as Definition<NavigationService>)
                    it.factory<MessageService>(definition = ServiceDefinitions.messageServiceDefinition as Definition<MessageService>)
                    it.factory<PermissionService>(definition = ServiceDefinitions.permissionServiceDefinition as Definition<PermissionService>)
                    it.factory<StatusBarColorManager>(definition = ServiceDefinitions.statusBarManagerDefinition as Definition<StatusBarColorManager>)
                    it.factory<LocaleProvider>(definition = ServiceDefinitions.localeProviderDefinition as Definition<LocaleProvider>)
                    // From here to the end of the branch, every service is a single, so all
                    // callers share the same progress, review, notification and other service
                    // objects.
                    it.singleOf(::ProgressServiceImpl) bind ProgressService::class
                    it.singleOf(::ReviewServiceImpl) bind ReviewService::class
                    it.singleOf(::NotificationServiceImpl) bind NotificationService::class
                    // LifecycleObserver is a single even though it is built by a lambda, unlike
                    // the factory lambdas above.
                    it.single<LifecycleObserver>(definition = ServiceDefinitions.lifecycleObserverDefinition as Definition<LifecycleObserver>)
                    it.singleOf(::LocationServiceImpl) bind LocationService::class
                    it.singleOf(::DeviceServiceImpl) bind DeviceService::class
                    it.singleOf(::OnboardingServiceImpl) bind OnboardingService::class
                    it.singleOf(::PinServiceImpl) bind PinService::class
                }
            }

            // viewModelOf resolves each constructor argument from the graph, so every ViewModel's
            // dependencies must be declared in one of the modules above. The instance is kept by
            // the ViewModelStoreOwner that asks for it.
            3 -> {
                (p1 as Module).let {
                    it.viewModelOf(::BCUiPrivatraViewModel)
                    it.viewModelOf(::BCUiWebViewViewModel)
                    it.viewModelOf(::BCUiVasWebViewViewModel)
                    it.viewModelOf(::BCUiDialogViewModel)
                    it.viewModelOf(::BCUiScanViewModel)
                    it.viewModelOf(::BCUiSettingsViewModel)
                    it.viewModelOf(::BCUiTutorialViewModel)
                    it.viewModelOf(::TutorialPageViewModel)
                    it.viewModelOf(::BCUiPinViewModel)
                    it.viewModelOf(::ChooseProductViewModel)
                    it.viewModelOf(::GenericChooserViewModel)
                    it.viewModelOf(::BottomSheetViewModel)
                    it.viewModelOf(::CardCellViewModel)
                    it.viewModelOf(::CardContainerViewModel)
//out-of-build                     it.viewModelOf(::BCUiCardViewModel)
                    it.viewModelOf(::BCUiPaymentViewModel)
                    it.viewModelOf(::BCUiPrisanoViewModel)
                    it.viewModelOf(::BCUiWelcomeViewModel)
                    it.viewModelOf(::BCUiLegalViewModel)
                }
            }

            else -> {
                (p1 as KoinApplication).let { koinApplication ->
                    val application = KoinContext.application
                    // Registers the application as the Android context, so definitions can obtain
                    // it through androidContext(); the value read from KoinContext at this moment
                    // is the one Koin keeps.
                    koinApplication.androidContext(application)
                    // Each instance runs as the body of a module { } builder, which supplies the
                    // new Module as p1, so ids 0 to 3 receive the type their branches cast to.
                    val modules = listOf(providerModule, repositoryModule, serviceModule, viewModelModule).map { m -> module { m(this) } }
                    // Loading the four modules here makes every definition above resolvable once
                    // Koin start-up finishes.
                    koinApplication.modules(modules)
                }
            }
        }
    }
}

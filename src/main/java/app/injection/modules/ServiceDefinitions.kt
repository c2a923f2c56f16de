/*
 * Supplies the factory lambdas that Koin calls with a Scope and parameters, with one shared
 * instance per id in the companion. Ids 0 to 2 return shared preferences and SDK singletons, ids 3
 * to 7 build view services for the Fragment or FragmentActivity passed as a parameter, and any
 * other id creates a lifecycle observer. Dependencies such as Context, ProviderRepository and
 * SettingsRepository are resolved from the same scope, so resolution fails unless they are
 * registered there.
 */
package app.injection.modules

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserverImpl
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.message.MessageServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import kotlin.jvm.internal.Lambda
import org.koin.android.error.MissingAndroidContextException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Each instance builds the dependency selected by definitionId.
class ServiceDefinitions : Lambda<Any>, (Scope, ParametersHolder) -> Any {
    /**
     * The arity goes to Lambda; every companion instance passes 2, matching the Scope and
     * parameters taken by invoke.
     */
    constructor(arity: Int, id: Int) : super(arity) {
        this.definitionId = id
    }

    @JvmField
    val definitionId: Int

    /**
     * Each branch either returns a ready instance or throws, and only ids 3 to 7 read the params.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        when (this.definitionId) {
            0 -> {
                val context: Context
                // Any failure to resolve Context is rethrown as MissingAndroidContextException with a setup hint, and the
                // original exception is dropped.
                try {
                    context = scope.get(Context::class, null, null) as Context
                } catch (e: Exception) {
                    throw MissingAndroidContextException(
                        "Can't resolve Context instance. Please use androidContext() function in your KoinApplication configuration."
                    )
                }
                // Renaming the file name would leave earlier stored values behind in the old file.
                return context.getSharedPreferences("at.privatra.sdk.ui.BCUiSharedPreferences", Context.MODE_PRIVATE)
            }
            1 -> {
                return BCTokenManager.Instance.get()
            }
            2 -> {
                return BCBluetoothManager.Instance.get()
            }
            3 -> {
                // The target comes from the caller's parameters and only a Fragment is accepted
                // here, so passing an activity fails with its class named in the message.
                val target: Any = params.get<Any>()
                if (target !is Fragment) {
                    throw IllegalArgumentException("NavigationService not providable for class ${target.javaClass}")
                }
                // ProviderRepository is looked up in the same scope on every call.
                val repository = scope.get(ProviderRepository::class, null, null) as ProviderRepository
                return NavigationServiceImpl(target, repository)
            }
            4 -> {
                // Ids 4 and 5 apply the same Fragment-only rule as id 3 but need nothing from the
                // scope.
                val target: Any = params.get<Any>()
                if (target !is Fragment) {
                    throw IllegalArgumentException("MessageService not providable for class ${target.javaClass}")
                }
                return MessageServiceImpl(target)
            }
            5 -> {
                val target: Any = params.get<Any>()
                if (target !is Fragment) {
                    throw IllegalArgumentException("PermissionService not providable for class ${target.javaClass}")
                }
                return PermissionServiceImpl(target)
            }
            6 -> {
                val target: Any = params.get<Any>()
                val manager: StatusBarColorManager
                // An activity is used as it is, and a Fragment is replaced by its host activity,
                // so both paths give a StatusBarColorManager bound to an activity.
                if (target is FragmentActivity) {
                    val repository = scope.get(SettingsRepository::class, null, null) as SettingsRepository
                    manager = StatusBarColorManager(target, repository)
                } else {
                    if (target !is Fragment) {
                        throw IllegalArgumentException("StatusBarManager not providable for class ${target.javaClass}")
                    }
                    // requireActivity throws IllegalStateException when the fragment is not
                    // attached, so resolving from a detached fragment fails.
                    val activity: FragmentActivity = target.requireActivity()
                    val repository = scope.get(SettingsRepository::class, null, null) as SettingsRepository
                    manager = StatusBarColorManager(activity, repository)
                }
                return manager
            }
            7 -> {
                val target: Any = params.get<Any>()
                val provider: LocaleProvider
                // Uses the same activity-or-Fragment rule as id 6, without any scope lookup.
                if (target is FragmentActivity) {
                    provider = LocaleProvider(target)
                } else {
                    if (target !is Fragment) {
                        throw IllegalArgumentException("LocaleProvider not providable for class ${target.javaClass}")
                    }
                    val activity: FragmentActivity = target.requireActivity()
                    provider = LocaleProvider(activity)
                }
                return provider
            }
            else -> {
                // Reached for id 8 and for any unlisted id; each call makes a new observer and
                // registers it with the process lifecycle, so resolving twice adds two observers.
                val observer = LifecycleObserverImpl()
                ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
                return observer
            }
        }
    }

    /**
     * Holds one definition per id from 0 to 8, all with arity 2, so each id handled in invoke has
     * a named shared instance.
     */
    companion object {
        @JvmField
        val sharedPreferencesDefinition = ServiceDefinitions(2, 0)
        @JvmField
        val tokenManagerDefinition = ServiceDefinitions(2, 1)
        @JvmField
        val bluetoothManagerDefinition = ServiceDefinitions(2, 2)
        @JvmField
        val navigationServiceDefinition = ServiceDefinitions(2, 3)
        @JvmField
        val messageServiceDefinition = ServiceDefinitions(2, 4)
        @JvmField
        val permissionServiceDefinition = ServiceDefinitions(2, 5)
        @JvmField
        val statusBarManagerDefinition = ServiceDefinitions(2, 6)
        @JvmField
        val localeProviderDefinition = ServiceDefinitions(2, 7)
        @JvmField
        val lifecycleObserverDefinition = ServiceDefinitions(2, 8)
    }
}

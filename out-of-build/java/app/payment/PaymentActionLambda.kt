/*
 * Wraps one payment action as a no-argument function so it can be handed on as a callback. invoke
 * picks the action by actionId. The permission case builds a new instance of this class as its
 * success callback, and that instance later opens the Prisano view with the same argument. The
 * view model supplies navigation, context, providers and card removal.
 */
package app.payment

import android.os.Build
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.PrisanoNavigationRequest

class PaymentActionLambda(private val viewModel: BCUiPaymentViewModel,
                          private val argument: String, private val actionId: Int) : () -> Unit {
    override fun invoke() {
        // Ids 0 and 1 both open the Prisano view with argument, 2 asks for a permission first, and
        // any other id removes the card whose id is argument.
        when (actionId) {
            0 -> {
                viewModel.navigationSource.raise(
                    PrisanoNavigationRequest(
                        viewModel.context.getString(R.string.bcui_prisaNo_accountchooserview_title),
                        argument
                    )
                )
            }
            1 -> {
                viewModel.navigationSource.raise(
                    PrisanoNavigationRequest(
                        viewModel.context.getString(R.string.bcui_prisaNo_accountchooserview_title),
                        argument
                    )
                )
            }
            2 -> {
                // From Android 12 on, a Bluetooth permission is requested and success runs action
                // 0. On older versions the location service is requested and success runs action
                // 1. A refusal does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // If the provider is null, the safe call yields null and the elvis throws, so
                    // invoke fails with an exception instead of doing nothing.
                    viewModel.providerRepository.bluetoothProvider?.requestBluetoothPermission(
                        passAction = PaymentActionLambda(
                            viewModel,
                            argument,
                            0
                        ), failAction = {}
                    ) ?: throw Exception("Bluetooth provider not set!")
                } else {
                    viewModel.providerRepository.locationProvider?.requestLocationService(
                        passAction = PaymentActionLambda(
                            viewModel,
                            argument,
                            1
                        ), failAction = {}
                    ) ?: throw Exception("Location provider not set!")
                }
            }
            else -> viewModel.removeCard(argument)
        }
    }
}

/*
 * Dispatches a single invoke call to one of 29 handler bodies chosen by the integer passed at
 * construction, with any id outside 0 to 28 falling through to the last body. Each body first
 * casts its argument to the type it expects, then casts the captured target to the receiver it
 * works on, so both values must match the id or a ClassCastException is thrown. Most bodies
 * forward the argument to a view, view model, relay, service or continuation and return Unit.
 * Bodies 0, 3 and 5 return a Boolean instead.
 */
package app.prisano

import at.privatra.sdk.ui.presentation.binding.booleanVisibility
import at.privatra.sdk.ui.presentation.binding.invertedBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import kotlin.coroutines.resume

/**
 * Several single-argument lambdas merged into one class: [_id] selects the body to run
 * and [target] is the value that body captured.
 */
class SwitchLambda(
    val target: Any,
    val _id: Int
) : kotlin.jvm.internal.Lambda<Any>(1), kotlin.jvm.functions.Function1<Any?, Any> {
    /**
     * The when checks ids in ascending order and the last branch has no condition, so for example
     * an id of 29 or -1 runs the settings-provider disposal body.
     */
    override operator fun invoke(p1: Any?): Any {
        when {
            _id == 0 -> {
                val p1 = p1 as at.privatra.sdk.ui.utils.rx.Nullable<*>

                // Unwraps the Nullable and compares its machine's ssid with the captured machine's
                // ssid. An empty wrapper gives null on the left side, so the result is true only
                // when the captured machine's ssid is also null.
                return (p1.value as at.privatra.sdk.bluetooth.BCVendingMachine?)?.ssid == (target as at.privatra.sdk.bluetooth.BCVendingMachine).ssid
            }

            _id == 1 -> {
                // The location is pushed straight into the web view held by the captured
                // fragment's binding.
                val p1 = p1 as android.location.Location

                (target as at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragmentImpl).binding.webView.setLocation(
                    p1
                )

                return kotlin.Unit
            }

            _id == 2 -> {
                // Feeds the location into the view model's location relay, so whatever subscribes
                // to that relay receives it.
                val p1 = p1 as android.location.Location

                (target as at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel).location.accept(
                    p1
                )

                return kotlin.Unit
            }

            _id == 3 -> {
                // Decides how a URL string is handled and returns a Boolean for the caller.
                val p1 = p1 as String

                if (p1.startsWith("externalbrowser://")) {
                    (target as at.privatra.sdk.ui.features.vas.VasWebViewClient).callback?.loadExternalBrowser(
                        "https://" + p1.substring(18)
                    )
                } else {
                    return if (p1.startsWith("https://") && android.net.Uri.parse(p1).host?.contains(
                            "play.google.com"
                        ) == true
                    ) {
                        (target as at.privatra.sdk.ui.features.vas.VasWebViewClient).callback?.loadExternalBrowser(
                            p1
                        )

                        true
                    } else {
                        p1.startsWith("http://")
                    }
                }

                return true
            }

            _id == 4 -> {
                // Reacts to web view events by updating the captured fragment's progress bar.
                val p1 = p1 as at.privatra.sdk.ui.features.webview.BCUiWebViewEvent

                if (p1 is at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnLoading) {
                    // When the progress bar is disabled, a loading event still gets through if
                    // isLoading is false, so the bar can always be hidden. A loading event with
                    // isLoading true is ignored in that case.
                    if ((target as at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl).isProgressBarEnabled || !(p1 as at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnLoading).isLoading) {
                        (target as at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl).binding.progress.setBooleanVisibility(
                            (p1 as at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnLoading).isLoading
                        )
                    }
                } else {
                    // Progress values are written only when the bar is enabled. Any other event
                    // type is ignored.
                    if (p1 is at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnLoadingProgressChanged && (target as at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl).isProgressBarEnabled) {
                        (target as at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl).binding.progress.progress =
                            (p1 as at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnLoadingProgressChanged).progress
                    }
                }
                return kotlin.Unit
            }

            _id == 5 -> {
                // Routes a URL string for the general web view client and returns a Boolean.
                val p1 = p1 as String

                if (p1.startsWith("privatra://")) {
                    (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.onClose()
                } else if (p1.startsWith("externalbrowser-allow-resume://")) {
                    (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.let { it as? at.privatra.sdk.ui.features.webview.WebViewCallback }
                        ?.onAllowResume(
                            true
                        )
                    (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.loadExternalBrowser(
                        "https://" + p1.substring(31)
                    )
                } else if (p1.startsWith("externalbrowser://")) {
                    (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.let { it as? at.privatra.sdk.ui.features.webview.WebViewCallback }
                        ?.onAllowResume(
                            false
                        )
                    (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.loadExternalBrowser(
                        "https://" + p1.substring(18)
                    )
                } else {
                    // HTTPS URLs whose host does not contain "play.google.com" return false and
                    // trigger no callback.
                    return if (p1.startsWith("https://") && android.net.Uri.parse(p1).host?.contains(
                            "play.google.com"
                        ) != true
                    ) {
                        false
                    } else if (p1.startsWith("http://") && android.net.Uri.parse(p1).host?.contains(
                            "play.google.com"
                        ) != true
                    ) {
                        (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.onError(
                            at.privatra.sdk.ui.business.models.BCUiHttpError
                        )

                        true
                    } else {
                        (target as at.privatra.sdk.ui.features.webview.WebViewClient).callback?.loadExternalBrowser(
                            p1
                        )

                        true
                    }
                }

                return true
            }

            _id == 6 -> {
                // Applies the captured Lib__Lingver instance to the given activity.
                val p1 = p1 as android.app.Activity

                (target as at.privatra.sdk.ui.libraries.com.yariksoffice.lingver.Lib__Lingver).applyForActivity(
                    p1
                )

                return kotlin.Unit
            }

            _id == 7 -> {
                // The Throwable is never inspected. The continuation is resumed with Unit whatever
                // the error was, so the suspended caller continues normally.
                val p1 = p1 as kotlin.Throwable

                (target as kotlin.coroutines.Continuation<kotlin.Unit>).resume(
                    kotlin.Unit
                )
                return kotlin.Unit
            }

            _id == 8 -> {
                // Hands the result callback to the token manager's getCards, so cards arrive
                // through that callback rather than through this return value.
                val p1 = p1 as at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback<List<at.privatra.sdk.token.BCCard>?>

                (target as at.privatra.sdk.ui.business.token.TokenSdkWrapperImpl).tokenManager.getCards(
                    p1
                )

                return kotlin.Unit
            }

            _id == 9 -> {
                // true shows the loading container and hides the fragment container, and false
                // does the reverse. INVISIBLE is used rather than GONE, so the hidden container
                // keeps its layout space.
                val p1 = p1 as kotlin.Boolean

                (target as at.privatra.sdk.ui.features.prisano.BCUiPrisanoFragmentImpl).let {
                    it.binding.fragmentContainer.visibility =
                        if (p1) android.view.View.INVISIBLE else android.view.View.VISIBLE
                    it.binding.loadingContainer.visibility =
                        if (p1) android.view.View.VISIBLE else android.view.View.INVISIBLE
                }
                return kotlin.Unit
            }

            _id == 10 -> {
                // Maps each vending machine to a GenericChooserModel built from its title and
                // passes the list to the chooser.
                val p1 = p1 as List<at.privatra.sdk.ui.business.prisano.VendingMachine>

                (target as at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment).let {
                    try {
                        // The update is skipped when the fragment is not added to an activity.
                        if (it.isAdded) {
                            it.update(p1.map { at.privatra.sdk.ui.business.models.GenericChooserModel(it.title) })
                        }
                    } catch (e: kotlin.Exception) {
                        // Any exception from the update is caught and passed to dg.e.a.e instead
                        // of propagating to the caller.
                        dg.e.a.e(e)
                    }
                }
                return kotlin.Unit
            }

            _id == 11 -> {
                // Forwards the chosen product to the fragment's view model.
                val p1 = p1 as at.privatra.sdk.bluetooth.BCVendingMachineProduct

                (target as at.privatra.sdk.ui.features.prisano.product.ChooseProductFragmentImpl).viewModel.onSelected(
                    p1
                )

                return kotlin.Unit
            }

            _id == 12 -> {
                // true builds a fade-out from alpha 1 to 0 and false builds a fade-in from 0 to 1.
                // Either runs for 250 milliseconds on the header title.
                val p1 = p1 as kotlin.Boolean

                (if (p1) {
                    android.view.animation.AlphaAnimation(
                        1f,
                        0f
                    )
                } else {
                    android.view.animation.AlphaAnimation(
                        0f,
                        1f
                    )
                }).also {
                    it.setDuration(
                        250
                    )
                }.let {
                    // The listener receives the header view and the same flag, so it knows which
                    // direction of fade finished.
                    it.setAnimationListener(at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewAnimationListener(
                        target as at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView,
                        p1
                    ));
                    (target as at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView).binding.title.startAnimation(
                        it
                    )
                }
                return kotlin.Unit
            }

            _id == 13 -> {
                // The clicked View is not used. The captured function may be null, and in that
                // case nothing runs.
                val p1 = p1 as android.view.View

                (target as kotlin.jvm.functions.Function0<kotlin.Unit>?)?.invoke()

                return kotlin.Unit
            }

            _id == 14 -> {
                // Only scrolling events are handled. Each one forwards isScrolling to the header's
                // isTitleHidden relay, and every other event type is ignored.
                val p1 = p1 as at.privatra.sdk.ui.features.card.BCUiCardViewEvent

                when (p1) {
                    is at.privatra.sdk.ui.features.card.BCUICardViewEventOnCardContainerIsScrolling -> (target as at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel).isTitleHidden.accept(
                        p1.isScrolling
                    )
                }
                return kotlin.Unit
            }

            _id == 15 -> {
                // The Throwable is not inspected. The body only calls b() on the target.
                val p1 = p1 as kotlin.Throwable

                (target as hf.h_2).b()
                return kotlin.Unit
            }

            _id == 16 -> {
                // Assigns the supplied header view model to the card fragment's header view.
                val p1 = p1 as at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel

                (target as at.privatra.sdk.ui.features.card.BCUiCardFragmentImpl).binding.cardHeader.viewModel =
                    p1
                return kotlin.Unit
            }

            _id == 17 -> {
                // Updates a card cell view model from the cell's state in two passes. The first
                // pass sets every visibility relay, and the second supplies the content model for
                // the state.
                val p1 = p1 as at.privatra.sdk.ui.business.models.CardCellModel

                // The visibility flags can overlap. For example a CardStateDefault with isLoading
                // true makes both the card info view and the waiting view visible.
                with(p1.state) {
                    (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).let {
                        it.barcodeViewVisibility.accept(this is at.privatra.sdk.ui.business.models.CardStateActiveBarcode)
                        it.cardInfoViewVisibility.accept(
                            this is at.privatra.sdk.ui.business.models.CardStateDefault || this is at.privatra.sdk.ui.business.models.CardStateBarcodeExpired
                        )
                        it.cardOverlayViewVisibility.accept(
                            this is at.privatra.sdk.ui.business.models.CardStateOverlay || this is at.privatra.sdk.ui.business.models.CardStateOnboarding || this is at.privatra.sdk.ui.business.models.CardStateSuspended || this is at.privatra.sdk.ui.business.models.CardStateError
                        )
                        it.paymentOverlayViewVisibility.accept(this is at.privatra.sdk.ui.business.models.CardStatePayment)
                        it.waitingViewVisibility.accept(
                            this is at.privatra.sdk.ui.business.models.CardStateWaiting || this is at.privatra.sdk.ui.business.models.CardStateDefault && (this as at.privatra.sdk.ui.business.models.CardStateDefault).isLoading
                        )
                    }
                }

                // Only the branch matching the state fires. A state outside all listed types
                // updates the visibilities above but pushes no content model.
                with(p1.state) {
                    when {
                        this is at.privatra.sdk.ui.business.models.CardStateDefault -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).cardInfoViewModel.accept(
                            (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).getDefaultCardViewModel(
                                noMoreCards
                            )
                        )
                        this is at.privatra.sdk.ui.business.models.CardStateOnboarding -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).cardOverlayViewModel.accept(
                            (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).getOnboardingCardViewModel(
                                continueOnboardingUrl
                            )
                        )
                        this is at.privatra.sdk.ui.business.models.CardStateActiveBarcode -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).barcodeViewModel.accept(
                            at.privatra.sdk.ui.presentation.views.barcode.BarcodeViewModel(
                                longCode,
                                shortCode,
                                barcodeColor,
                                showPrivatraLogo
                            )
                        )
                        this is at.privatra.sdk.ui.business.models.CardStateSuspended -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).cardOverlayViewModel.accept(
                            (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).getSuspendedCardViewModel(
                                detailsUrl
                            )
                        )
                        // This branch uses an equality check where the others use type checks.
                        this == at.privatra.sdk.ui.business.models.CardStateBarcodeExpired -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).cardInfoViewModel.accept(
                            (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).getBarcodeExpiredViewModel()
                        )
                        // The overlay state gets a new CardOverlayViewModel whose onFinish calls
                        // closePayment on the cell view model.
                        this is at.privatra.sdk.ui.business.models.CardStateOverlay -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).let {
                            it.cardOverlayViewModel.accept(
                                at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel(
                                    overlay = cardOverlayViewModel.overlay,
                                    onFinish = {
                                        (it as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).closePayment()
                                    }
                                )
                            )
                        }
                        this is at.privatra.sdk.ui.business.models.CardStatePayment -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).paymentOverlayViewModel.accept(
                            paymentViewModel
                        )
                        this is at.privatra.sdk.ui.business.models.CardStateError -> (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).cardOverlayViewModel.accept(
                            (target as at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel).getErrorViewModel()
                        )
                    }
                }
                return kotlin.Unit
            }

            _id == 18 -> {
                // Resumes the suspended caller with the wrapped value, which is null when the
                // wrapper is empty.
                val p1 = p1 as at.privatra.sdk.ui.utils.rx.Nullable<*>

                (target as kotlin.coroutines.Continuation<Any?>).resume(
                    p1.value
                )
                return kotlin.Unit
            }

            _id == 19 -> {
                // A non-null location is logged and then published to locationSubject wrapped in
                // Nullable.
                val p1 = p1 as android.location.Location?

                (target as at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl).let {
                    if (p1 != null) {
                        dg.e.a.i("Location set: $p1")

                        it.locationSubject.accept(at.privatra.sdk.ui.utils.rx.Nullable(p1))
                    } else {
                        // A null location makes the service request live updates through its own
                        // request and callback on the calling thread's Looper. If
                        // fusedLocationClient is null, nothing is requested.
                        it.fusedLocationClient?.requestLocationUpdates(
                            it.locationRequest,
                            it.fusedLocationCallback,
                            android.os.Looper.myLooper()
                        )
                    }
                }
                return kotlin.Unit
            }

            _id == 20 -> {
                // Logs each incoming message request before executing it on the message service.
                val p1 = p1 as at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest

                dg.e.a.d("Message request $p1 was received")

                (target as at.privatra.sdk.ui.presentation.viewservices.message.MessageServiceImpl).executeMessageRequest(
                    p1
                )

                return kotlin.Unit
            }

            _id == 21 -> {
                // Logs each incoming navigation request before executing it on the navigation
                // service.
                val p1 = p1 as at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest

                dg.e.a.d("Navigation request $p1 was received")

                (target as at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationServiceImpl).executeNavigationRequest(
                    p1
                )

                return kotlin.Unit
            }

            _id == 22 -> {
                // The Unit event only signals that the merchant-token confirmation view model
                // should advance by calling onNext.
                val p1 = p1 as kotlin.Unit

                (target as at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmMerchantTokenViewModel).onNext()
                return kotlin.Unit
            }

            _id == 23 -> {
                // Same signal for the plain payment confirmation view model.
                val p1 = p1 as kotlin.Unit

                (target as at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmViewModel).onNext()
                return kotlin.Unit
            }

            _id == 24 -> {
                val p1 = p1 as xf.a_2

                // Registers the application as a singleton, also bound to Context and Application.
                val definition = df.o_2(target as android.app.Application, 1)
                // The definition is declared for the Application type with the Singleton kind
                // before any extra types are attached.
                val beanDefinition = tf.b(
                    ag.a_2.c,
                    android.app.Application::class,
                    definition,
                    tf.c.Singleton
                )
                val factory = androidx.media2.session.a_2.o(beanDefinition, p1)
                // The factory is added to p1.c only when p1.a is true.
                if (p1.a) {
                    p1.c.add(factory)
                }
                val classes = arrayOf<kotlin.reflect.KClass<*>>(
                    android.content.Context::class,
                    android.app.Application::class
                )
                // Appends both classes to the definition's e_2 array, then registers the same
                // factory under a key built for each class.
                beanDefinition.e_2 = beanDefinition.e_2 + classes
                for (clazz in classes) {
                    p1.b(u7.rc_2.a(clazz, null, factory.a.a), factory)
                }
                return kotlin.Unit
            }

            _id == 25 -> {
                // Logs each incoming permission request before executing it on the permission
                // service.
                val p1 = p1 as at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

                dg.e.a.d("Permission request $p1 was received")

                (target as at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl).executePermissionRequest(
                    p1
                )

                return kotlin.Unit
            }

            _id == 26 -> {
                // The scroll container and the button are both shown only when legal data is
                // present, and both are hidden when it is null.
                val p1 = p1 as at.privatra.sdk.token.BCLegal?

                (target as at.privatra.sdk.ui.features.legal.BCUiLegalFragmentImpl).let {
                    it.binding.scrollViewContainer.booleanVisibility(
                        p1 != null
                    )
                    it.binding.button.booleanVisibility(
                        p1 != null
                    )
                }
                return kotlin.Unit
            }

            _id == 27 -> {
                // Passes the callback to syncLegal on the view model's token wrapper, so the legal
                // result is delivered through that callback.
                val p1 = p1 as at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback<at.privatra.sdk.token.BCLegal?>

                (target as at.privatra.sdk.ui.features.legal.BCUiLegalViewModel).tokenSdkWrapper.syncLegal(
                    p1
                )

                return kotlin.Unit
            }

            _id == 28 -> {
                // A null flag is treated as false before it is passed to invertedBooleanVisibility
                // on the button.
                val p1 = p1 as kotlin.Boolean?

                (target as com.google.android.material.button.MaterialButton).invertedBooleanVisibility(
                    p1 ?: false
                )

                return kotlin.Unit
            }

            else -> {
                // The Boolean is cast but never used. Any call that reaches this branch disposes
                // every subscription held by the settings provider's disposables.
                val p1 = p1 as kotlin.Boolean?

                (target as at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl).disposables.dispose()

                return kotlin.Unit
            }
        }
    }
}

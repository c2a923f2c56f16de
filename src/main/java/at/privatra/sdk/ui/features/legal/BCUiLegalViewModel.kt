/*
 * View model for the legal screen, backed by the BCTokenManager singleton. On creation it takes
 * the cached legal data, or it starts a sync that shows progress and raises a retry dialog if it
 * fails. It builds the spannable legal text, whose link spans read their URLs from the current
 * legal state when clicked. Navigation leaves through requestImpl, which the fragment observes via
 * navigationRequest. Accepting the terms records acceptance first and then hands the same request
 * channel to the pin service.
 */
package at.privatra.sdk.ui.features.legal

import android.app.Application
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BCUiLegalViewModel(
    private val context: Application,
    settingsRepository: SettingsRepository,
    private val pinService: PinService,
    private val progressService: ProgressService
) : ViewModel() {

    /**
     * Kept private so only this view model raises requests; the fragment sees it only as the
     * read-only ViewRequest.
     */
    private val requestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = requestImpl

    /**
     * These can be null. Link text then falls back to privatra_blue.
     */
    val pagePrimaryColor = settingsRepository.getConfig().welcomePagePrimaryColor
    /**
     * Used only by the fragment for the button text color.
     */
    val pageSecondaryColor = settingsRepository.getConfig().welcomePageSecondaryColor

    private val tokenManager = BCTokenManager.get()

    /**
     * A null value means legal data has not been loaded yet; the fragment observes it through the
     * LiveData.
     */
    private val legalState = MutableStateFlow<BCLegal?>(null)
    val legal: LiveData<BCLegal?> = legalState.asLiveData()

    init {
        legalState.value = BCTokenManager.get().getLegal()
        // Only a missing cached value triggers a network sync.
        if (legalState.value == null) {
            viewModelScope.launch {
                sync()
            }
        }
    }

    // Loads the legal data, showing progress; offers a retry dialog on failure.
    private suspend fun sync() {
        try {
            // Progress is shown before the call, and the finally block hides it on both success
            // and failure.
            progressService.getProgressVisible().accept(true)
            // The call suspends until syncLegal reports back; a failure surfaces as an exception
            // in the catch below.
            legalState.value = awaitCallback { callback -> tokenManager.syncLegal(callback) }
        }
        catch (error: Exception) {
            // Retry launches a fresh sync, so every further failure raises another dialog until
            // one succeeds.
            requestImpl.raise(DialogNavigationRequest(
                BCUiNetworkError.toDialogModel(
                    context = context,
                    retryText = R.string.bcui_button_retry,
                    retry = { viewModelScope.launch { sync() } }
                )
            ))
        }
        finally {
            progressService.getProgressVisible().accept(false)
        }
    }

    private fun openWebView(url: String?) {
        // A null URL, for example before legal data has loaded, is passed on as an empty string.
        requestImpl.raise(BottomSheetWebViewNavigationRequest(null, url ?: ""))
    }

    /**
     * SDK_NEW gets the first-time title; any other state gets the update title.
     */
    fun getTitle() =
        context.getCustomString(
            if (tokenManager.getState() == BCSdkState.SDK_NEW) R.string.bcui_legal_title
            else R.string.bcui_legal_update_title
        )

    fun getText() = SpannableStringBuilder().apply {
        append(context.getCustomString(R.string.bcui_legal_start))
        append(" ")
        // These are the link styling: medium text appearance plus the primary color, or
        // privatra_blue when that color is null.
        var spans = arrayOf(
            TextAppearanceSpan(context, R.style.BCUi_Text_Medium),
            ForegroundColorSpan(pagePrimaryColor ?: ContextCompat.getColor(context, R.color.privatra_blue))
        )
        // start and end both equal the current length, so the link and its styling share one
        // range. For example, a 9-character prefix with its space plus a 14-character link text
        // gives the range 9 to 23.
        var start = length

        val dataPrivacy = object : ClickableSpan() {
            override fun onClick(view: View) {
                // The URL is looked up at click time, so the link uses data from a sync that
                // finishes after the text was built.
                openWebView(legalState.value?.getDataPrivacyUrl())
            }
        }
        var end = length
        append(context.getCustomString(R.string.bcui_legal_data_privacy))
        setSpan(dataPrivacy, end, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spans.forEach { span ->
            setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        append(" ")
        append(context.getCustomString(R.string.bcui_legal_between_urls))

        context.getCustomString(R.string.bcui_legal_terms_and_conditions).let { terms ->
            if (terms.isNotBlank()) {
                append(" ")
                // New span objects are required because setting an already attached span on the
                // same Spannable only moves it and would strip the styling from the first link.
                spans = arrayOf(
                    TextAppearanceSpan(context, R.style.BCUi_Text_Medium),
                    ForegroundColorSpan(pagePrimaryColor ?: ContextCompat.getColor(context, R.color.privatra_blue))
                )
                start = length

                val termsAndConditions = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        openWebView(legalState.value?.getTermsAndConditionsUrl())
                    }
                }
                end = length
                append(terms)
                setSpan(termsAndConditions, end, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                spans.forEach { span ->
                    setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                append(" ")
                append(context.getCustomString(R.string.bcui_legal_end))
            }
        }
    }

    fun getButton() = context.getCustomString(R.string.bcui_legal_button)

    fun toPinView() {
        // Acceptance is recorded before navigating, and pinService raises its navigation through
        // the same requestImpl that the fragment observes.
        tokenManager.acceptLegalTerms()
        pinService.toPinView(requestImpl)
    }
}

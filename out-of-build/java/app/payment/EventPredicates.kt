package app.payment

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnTokenBurned
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnlineBarcodeSyncCompleted
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.utils.rx.Nullable
import kotlin.jvm.internal.Lambda

/**
 * Kind picks the function. Arity goes to Lambda, and every shared instance uses 1.
 */
class EventPredicates(arity: Int, val kind: Int) : Lambda<Any>(arity), (Any?) -> Any {

    companion object {
        /**
         * A predicate that checks if its parameter is `false`.
         */
        val NOT_BOOLEAN = EventPredicates(1, 0)
        /**
         * A predicate that checks if its parameter is `true`.
         */
        val IDENTITY_BOOLEAN = EventPredicates(1, 1)
        /**
         * A predicate that checks if its parameter is of type
         * [BCUiCardViewEventOnOnlineBarcodeSyncCompleted].
         */
        val ONLINE_BARCODE_SYNC_COMPLETED = EventPredicates(1, 2)
        /** A function that wraps the header model of a [Nullable] in a [CardHeaderViewModel]. */
        val CARD_HEADER_MODEL = EventPredicates(1, 3)
        /**
         * A predicate that checks if the parameter is of type
         * [NavigationEventForPaymentView].
         */
        val PAYMENT_VIEW_NAVIGATION = EventPredicates(1, 4)
        /**
         * A predicate that checks if its parameter is of type [BCUICardViewEventOnTokenBurned].
         */
        val TOKEN_BURNED = EventPredicates(1, 5)
        /**
         * Error handlers that ignore the error.
         */
        val BCUI_ERROR_HANDLER_1 = EventPredicates(1, 6)
        val BCUI_ERROR_HANDLER_2 = EventPredicates(1, 7)
        val BCUI_ERROR_HANDLER_3 = EventPredicates(1, 8)
        val BCUI_ERROR_HANDLER_4 = EventPredicates(1, 9)
        /**
         * A predicate that checks if its parameter is of type
         * [BottomSheetViewEventOnClose].
         */
        val BOTTOM_SHEET_CLOSE = EventPredicates(1, 10)
    }

    /**
     * Type tests (kinds 2, 4, 5 and above 9) return false for null or other types instead of
     * throwing.
     */
    override fun invoke(value: Any?): Any = when (kind) {
        // Throws for any non-Boolean input, including null.
        0 -> !(value as Boolean)
        1 -> {
            // The cast only checks the type; the value comes back unchanged.
            value as Boolean
            value
        }
        2 -> value is BCUiCardViewEventOnOnlineBarcodeSyncCompleted
        // An empty Nullable gives a view model with a null header model. A non-Nullable value
        // throws.
        3 -> CardHeaderViewModel((value as Nullable<*>).value as CardHeaderModel?)
        4 -> value is NavigationEventForPaymentView
        5 -> value is BCUICardViewEventOnTokenBurned
        // Kinds 6 to 9 behave identically: they require a BCUiError, so null or other types throw,
        // and then discard it.
        6 -> {
            value as BCUiError
            Unit
        }
        7 -> {
            value as BCUiError
            Unit
        }
        8 -> {
            value as BCUiError
            Unit
        }
        9 -> {
            value as BCUiError
            Unit
        }
        else -> value is BottomSheetViewEventOnClose
    }
}

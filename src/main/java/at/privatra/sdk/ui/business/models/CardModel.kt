package at.privatra.sdk.ui.business.models

import android.os.SystemClock
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard

/**
 * A card of the wallet with its barcode and payment state; [card] is null for the placeholder
 * shown while the wallet has no card.
 */
data class CardModel(
    val card: BCCard?,
    var barcodeState: BarcodeState = BarcodeStateNotLoaded,
    var paymentState: PaymentState? = null,
    /** When the loaded barcode stops being valid (elapsed realtime, ms). */
    var barcodeExpiresAt: Long = Long.MAX_VALUE
) {
    /**
     * An active card with a loaded barcode can pay.
     */
    fun canPay(): Boolean = card?.isActive == true && barcodeState is BarcodeStateLoaded

    /**
     * Drops the barcode and the payment, as after the wallet was locked.
     */
    fun reset() {
        barcodeState = BarcodeStateNotLoaded
        paymentState = null
    }

    /**
     * The newer data of the same card, keeping its barcode and payment state.
     */
    fun mergeWithCard(card: BCCard?): CardModel = copy(card = card)

    /**
     * A fetched barcode, or an error state when none came.
     */
    fun mergeWithBarcode(barcode: BCBarcode?): CardModel =
        copy(barcodeState = barcode?.let { BarcodeStateLoaded(it) } ?: BarcodeStateError,
            barcodeExpiresAt = SystemClock.elapsedRealtime() + BARCODE_LIFETIME_MS)

    /**
     * A loaded barcode past its lifetime turns expired, unless a payment is pending with it.
     */
    fun updateExpiryState() {
        if (barcodeState is BarcodeStateLoaded && paymentState == null && SystemClock.elapsedRealtime() >= barcodeExpiresAt) {
            barcodeState = BarcodeStateExpired
        }
    }

    companion object {
        /** A barcode is valid for four minutes after it was fetched. */
        const val BARCODE_LIFETIME_MS = 4L * 60L * 1000L
    }
}

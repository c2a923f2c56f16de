/*
 * Only the loaded state carries its BCBarcode; the other four states are singleton objects
 * compared by identity.
 */
package at.privatra.sdk.ui.business.models

import at.privatra.sdk.token.BCBarcode

/**
 * State of a card's barcode.
 */
sealed class BarcodeState

object BarcodeStateNotLoaded : BarcodeState()

object BarcodeStateLoading : BarcodeState()

class BarcodeStateLoaded(val barcode: BCBarcode) : BarcodeState()

object BarcodeStateError : BarcodeState()

object BarcodeStateExpired : BarcodeState()

/*
 * Declares what the UI uses for the PIN and biometric lock: streams for the locked flag,
 * failed-unlock count and reset events, values read from the token layer, and suspending calls for
 * PIN setup, unlock, change and biometric unlock, whose results PinRepositoryImpl pushes into
 * those streams.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

interface PinRepository {

    val isLocked: Observable<Boolean>

    val isBiometricsAvailable: Boolean

    val useBiometrics: Boolean

    val numberOfMaxUnlockAttempts: Int

    val numberOfFailedUnlocks: Observable<Int>

    val pinLength: Int

    val sdkState: BCSdkState

    var resetToken: PublishRelay<Unit>

    val didReset: Observable<Unit>

    fun lock()

    fun startChangePin()

    fun reset()

    suspend fun changePin(oldPin: ByteArray, newPin: ByteArray)

    suspend fun setupPin(pin: ByteArray, useBiometrics: Boolean): Boolean

    suspend fun stopUnlockWithBiometrics()

    /**
     * Callers going through PinRepository get these defaults; an override such as
     * PinRepositoryImpl's cannot declare its own.
     */
    suspend fun unlock(pin: ByteArray, skipLockUpdate: Boolean = false, biometricAllowed: Boolean = false): Boolean

    @Throws(BCTokenException::class)
    suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean

    fun updateLockState(): Boolean
}

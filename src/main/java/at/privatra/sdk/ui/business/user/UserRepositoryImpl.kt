/*
 * Keeps the user's sound, vibration, PIN handling and biometrics settings in SharedPreferences,
 * reading the stored value on every property access instead of caching it. Each setter writes one
 * key through an editor with apply, so the next getter sees the new value before it reaches disk.
 * reset removes all four keys, so later reads fall back to their defaults.
 */
package at.privatra.sdk.ui.business.user

import android.content.SharedPreferences
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

internal class UserRepositoryImpl(private val sharedPreferences: SharedPreferences) :
    UserRepository {

    companion object {
        private const val CAN_PLAY_SOUND = "canPlaySound"
        private const val CAN_VIBRATE = "canVibrate"
        private const val PIN_HANDLING_MODE = "pinHandlingMode"
        private const val USE_BIOMETRICS = "useBiometrics"
    }

    /**
     * With no stored value this reads true, and so does canVibrate, so both are on until the user
     * turns them off.
     */
    override var canPlaySound: Boolean
        get() = sharedPreferences.getBoolean(
            CAN_PLAY_SOUND,
            true
        )
        set(value) {
            sharedPreferences.edit()
                .putBoolean(CAN_PLAY_SOUND, value)
                .apply()
        }

    override var canVibrate: Boolean
        get() = sharedPreferences.getBoolean(
            CAN_VIBRATE,
            true
        )
        set(value) {
            sharedPreferences.edit()
                .putBoolean(CAN_VIBRATE, value)
                .apply()
        }

    // The mode is stored by ordinal; unknown or missing values fall back to DEFAULT.
    override var pinHandlingMode: BCUiPinHandlingMode
        get() = BCUiPinHandlingMode.values()
            .getOrNull(sharedPreferences.getInt(PIN_HANDLING_MODE, -1)) ?: BCUiPinHandlingMode.DEFAULT
        set(value) {
            // Only the ordinal is written, so reordering the enum constants changes which mode an
            // existing stored number maps to.
            sharedPreferences.edit()
                .putInt(PIN_HANDLING_MODE, value.ordinal)
                .apply()
        }

    /**
     * Derived rather than stored: for example, a stored ordinal of -1 or one past the last
     * constant reads as DEFAULT, which makes this true.
     */
    override val pinVerificationEnabled: Boolean
        get() = pinHandlingMode == BCUiPinHandlingMode.DEFAULT

    override var useBiometrics: Boolean
        get() = sharedPreferences.getBoolean(
            USE_BIOMETRICS,
            false
        )
        set(value) {
            sharedPreferences.edit()
                .putBoolean(USE_BIOMETRICS, value)
                .apply()
        }

    /**
     * After this, the getters return true, true, DEFAULT and false, exactly as if nothing had ever
     * been saved.
     */
    override fun reset() {
        sharedPreferences.edit()
            .remove(CAN_PLAY_SOUND)
            .remove(CAN_VIBRATE)
            .remove(PIN_HANDLING_MODE)
            .remove(USE_BIOMETRICS)
            .apply()
    }
}

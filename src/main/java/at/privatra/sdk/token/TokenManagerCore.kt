/*
 * Acts as the SDK's central token manager. During initialize it wires up encrypted preferences, a
 * session, an HTTP client, a client-certificate keystore and a web socket manager, in that order.
 * Most public operations then run the same gate: checkState, then usually checkNetwork and
 * session.checkUnlocked, and only after that a task started on
 * BCBackgroundTask.THREAD_POOL_EXECUTOR, so most results reach the caller through its callback
 * rather than as a return value. The session is the shared hub that holds the SDK state, the
 * unlock secret, cached cards and the maps of pending requests keyed by transaction id. The web
 * socket manager pushes payment events back into this object, which caches each request before
 * relaying it so a later approve, cancel or acknowledge call can find and consume it. initialize
 * must succeed before anything else, because nearly every method dereferences session, httpClient
 * or secureStorage with !!.
 */
package at.privatra.sdk.token

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.text.TextUtils
import androidx.biometric.BiometricPrompt
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.core.BCBackgroundTask
import at.privatra.sdk.core.Logger
import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec
import at.privatra.sdk.token.BCTokenManager.BCTokenApproveResultCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenFingerprintCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenLoyalityCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenPaymentCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenResetCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback
import at.privatra.sdk.token.BCTokenManager.Environment
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import keystore.KeyProvider

/**
 * Implements the public BCTokenManager API and also receives the web socket payment callbacks, so
 * one instance both issues requests to the backend and relays server-pushed events to whatever app
 * callbacks are currently registered.
 */
class TokenManagerCore : BCTokenManager, BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback {
    @JvmField
    var context: Context? = null
    @JvmField
    var environment: Environment? = null
    @JvmField
    var randomMode: BCRandomMode? = null
    @JvmField
    var httpClient: TokenHttpClient? = null
    @JvmField
    var webSocketManager: BCTokenWebSocketManager? = null
    @JvmField
    var resetCallback: BCTokenResetCallback? = null
    @JvmField
    var paymentCallback: BCTokenPaymentCallback? = null
    @JvmField
    var loyaltyCallback: BCTokenLoyalityCallback? = null

    @JvmField
    var httpsKeyStore: KeyProvider? = null
    @JvmField
    var initialized = false

    @JvmField
    var secureStorage: TokenSharedPreferencesManager? = null
    @JvmField
    var session: TokenSession? = null

    /**
     * Builds the object graph in a fixed order: storage first, then the session that wraps it,
     * then LegalManager, the HTTP client and the web socket manager, each of which takes the
     * session or storage as input. Only the listener, logger, context and reset callback are set
     * up once; every later call replaces the storage, session, client and socket manager.
     */
    fun initialize(
        context: Context, environment: Environment, resetCallback: BCTokenResetCallback?,
        appDomain: BCDomain?, domain: String?, randomMode: BCRandomMode?,
    ) {
        // Rejects a missing reset callback before touching any state, so a failed call leaves
        // environment and randomMode as they were.
        if (resetCallback == null) {
            throw BCTokenException("Passing 'null' argument to parameter annotated as @NonNull.")
        }
        this.environment = environment
        this.randomMode = randomMode
        // One-time setup; skipped on repeated calls so the foreground listener and logger are not
        // replaced.
        if (!initialized) {
            initialized = true
            this.context = context
            this.resetCallback = resetCallback

            // Start the Foreground/Background manager
            try {
                // Registers for foreground/background transitions with a listener bound to this
                // manager; if no application context can be obtained the error is logged and
                // initialization continues without the listener.
                Lib__Foreground.get(context).addListener(BackgroundLockListener(this))
            } catch (e: IllegalStateException) {
                BCLog.e(
                    "BCTokenManager",
                    "Failed start foreground/background manager - cannot obtain the application context."
                )
            }
            // The logger's level comes from the environment given on this first call; later calls
            // with another environment do not change it.
            val logger = Logger()
            logger.logLevel = environment.logLevel
            BCLog.setLogger(logger)
        }

        // Only recorded here and acted on after the whole setup succeeds, so the app is not told
        // about an invalid keystore while the manager is half built.
        var shouldRunInvalidKeystore = false
        try {
            val sharedPrefs = context.getSharedPreferences(
                "at.privatra.sdk.token.BCTokenSharedPreferences",
                Context.MODE_PRIVATE
            )
            // Preferences that still hold entries while the crypto key alias is missing mean the
            // stored values were written under a key that no longer exists; they are wiped and
            // flagged. On a fresh install the preferences are empty, so nothing is cleared and no
            // callback fires.
            if (!KeyProvider.hasKey("at.privatra.sdk.token.BC_TOKEN_CRYPTO")) {
                if (sharedPrefs.all.size > 0) {
                    sharedPrefs.edit().clear().apply()
                    shouldRunInvalidKeystore = true
                }
            }
            // The crypto key provider must exist before TokenSharedPreferencesManager, which
            // encrypts through it.
            val storage = KeyProvider(context, "at.privatra.sdk.token.BC_TOKEN_CRYPTO", false)
            val preferencesManager = TokenSharedPreferencesManager.getInstance(
                context,
                storage,
                randomMode
            )
            secureStorage = preferencesManager
            // The session gets the context stored on the first call, not necessarily the one just
            // passed in.
            val tokenStorage = TokenSession(this.context, preferencesManager)
            session = tokenStorage
            // Starts LegalManager with no custom provider; setCustomLegalProvider later replaces
            // it with one.
            LegalManager.create(null, tokenStorage, environment)

            // Setup request helper
            httpClient = TokenHttpClient(
                context, environment, domain, appDomain, tokenStorage
            )

            // Setup keystore
            val keyAlias = if (KeyProvider.hasKey("at.privatra.sdk.token.BC_TOKEN_HTTPS_EC")) {
                "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC"
            } else {
                "at.privatra.sdk.token.BC_TOKEN_HTTPS"
            }
            // The alias above prefers the EC key when one already exists and otherwise uses the
            // other HTTPS alias; the same keyAlias goes to this provider and to both certificate
            // specs, so HTTP and web socket requests present the same client key.
            httpsKeyStore = KeyProvider(context, keyAlias, true)
            // Loads the bundled root and intermediate CA certificates from raw resources; this
            // needs the stored context, which is non-null by this point because the one-time block
            // has run at least once.
            KeyProvider.loadCertificates(
                this.context!!.resources.openRawResource(R.raw.privatra_root_ca_cert),
                this.context!!.resources.openRawResource(R.raw.privatra_intermediate_ca_cert)
            )
            // Pairs the X-SIGNED certificate alias with the chosen key alias; resetLocalData
            // deletes the X-SIGNED keystore entry, which is how a reset drops the message signing
            // certificate.
            httpClient!!.certificateSpec =
                BCRestRequestCertificateSpec(
                    "at.privatra.sdk.token.BC_TOKEN_X-SIGNED",
                    keyAlias
                )

            // setup webSocket manager
            webSocketManager =
                BCTokenWebSocketManager.Builder.create(context, environment, domain, appDomain, this.session, this)
            // Gives the web socket the same certificate and key aliases as the HTTP client.
            webSocketManager!!.setClientCertificateSpec("at.privatra.sdk.token.BC_TOKEN_X-SIGNED", keyAlias)
        } catch (e: Exception) {
            // Any failure in storage, keystore or network setup is logged, clears initialized and
            // is rethrown wrapped, so the caller sees one BCTokenException type.
            BCLog.e("BCTokenManager", e.message)
            initialized = false
            throw BCTokenException("Failed to initialize TokenSDK!", e)
        }
        // Reached only after successful setup; resetCallback is non-null here because the null
        // check above threw otherwise.
        if (shouldRunInvalidKeystore) {
            // we assume there was an attempt to use the SDK, but the key store is no
            // longer valid
            this.resetCallback!!.onResetInvalidKeystore()
        }
    }

    /**
     * Fallback menu returned when card menu requests cannot run. getPrivaTraID throws unless the
     * SDK is registered, and that exception is swallowed, so an unregistered SDK gets "-" as the
     * section id.
     */
    val defaultCardMenu: BCCardMenu
        get() {
            var privatraId = "-"
            try {
                privatraId = getPrivaTraID() ?: privatraId
            } catch (ignored: Exception) {
            }
            // One fixed section with an empty item list and a null second argument.
            return BCCardMenu(
                BCCardMenuSection(
                    privatraId,
                    "Example Pay",
                    "https://assets.example/v2/images/issuers/example_pay/square_x3.png",
                    LinkedList()
                ),
                null
            )
        }

    /**
     * Online, the reset goes through TokenBackgroundTask so the backend is involved. Offline, only
     * local data is cleared, synchronously on the caller's thread; returnStatus decides in both
     * cases whether the reset callback is told.
     */
    fun resetSdk(returnStatus: Boolean) {
        if (BCNetworkUtil.isNetworkConnected(context)) {
            TokenBackgroundTask(0, this, returnStatus).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        } else {
            // execute local reset
            resetLocalData(returnStatus)
        }
    }

    /**
     * Shared by all setupPin overloads and the biometrics-only setup. It requires SDK_NEW and a
     * connection, and it rejects PINs shorter than 4 bytes: "123" in UTF-8 is 3 bytes and throws,
     * "1234" passes. A null pin fails with a NullPointerException at the length check.
     */
    fun setupPinInternal(
        pin: ByteArray?, salt: String?,
        type: String?, rememberPin: Boolean, encryptedPin: ByteArray?,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_NEW)

        // check network
        checkNetwork()

        // check pin length
        if (pin!!.size < 4) {
            // All checks run before sdkHost is assigned, so a rejected call leaves the HTTP client
            // unchanged.
            throw BCTokenInvalidPinLengthException()
        }

        // the salt argument is the SDK host
        httpClient!!.sdkHost = salt

        // start the remote session
        RegisterClientTask(this, type, pin, rememberPin, salt, encryptedPin, callback)
            .executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Unlike setup and changePin, no network or PIN length check happens here; only the registered
     * state is required before UnlockTask runs.
     */
    @Throws(BCTokenException::class)
    fun unlockPinInternal(
        pin: ByteArray?, rememberPin: Boolean,
        rememberInSDK: Boolean, callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // start unlock task
        UnlockTask(
            this,
            pin,
            rememberPin,
            rememberInSDK,
            callback
        ).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Passes when the current state equals any of the listed states, where compareTo of zero means
     * the same state; otherwise it throws. For example, checkState(SDK_REGISTERED) while the
     * session reports SDK_NEW throws BCTokenNotAllowedException, and a call with no arguments
     * always throws.
     */
    @Throws(BCTokenException::class)
    fun checkState(vararg required: BCSdkState) {
        val state = session!!.getSdkState()
        for (s in required) {
            if (state.compareTo(s) == 0) {
                return
            }
        }
        throw BCTokenNotAllowedException()
    }

    /**
     * Wipes the session, the encrypted preferences and the signing certificate in that order.
     * posted controls whether resetCallback hears about the outcome, so resetWithoutNotification
     * runs silently.
     */
    fun resetLocalData(posted: Boolean) {
        try {
            // clear session
            session!!.clearSession(true)

            // try to clear shared preferences
            val storage = secureStorage!!.storage
            // Clears every stored preference, including card index, legal acceptance and loyalty
            // notification, not only the session keys.
            storage.prefs.edit().clear().apply()

            // try to initialize crypto again
            try {
                // Crypto is set up again right after the wipe so the storage stays usable; a
                // failure is wrapped and caught by the outer handler, which reports onError
                // instead of onReset.
                storage.initialize()
            } catch (e: Exception) {
                throw SecureStorageException(
                    "Failed to initialize Crypto.",
                    e
                )
            }

            // invalidate keystore => reset message signing certificate
            try {
                // Deleting the X-SIGNED entry from AndroidKeyStore forces a new signing
                // certificate on the next registration; errors here, such as the entry being
                // absent, are ignored so the reset can still succeed.
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                keyStore.deleteEntry("at.privatra.sdk.token.BC_TOKEN_X-SIGNED")
            } catch (ignored: Exception) {
            }

            // perform callback on success
            if (resetCallback != null && posted) {
                // Reached only when every earlier step completed, apart from the ignored keystore
                // deletion.
                resetCallback!!.onReset()
            }
        } catch (e: Exception) {
            // Errors are logged and, when notification is wanted, reported as a generic internal
            // exception rather than the original cause.
            BCLog.e("BCTokenManager", e.message)

            // perform callback on error
            if (resetCallback != null && posted) {
                resetCallback!!.onError(BCTokenInternalException())
            }
        }
    }

    /**
     * Throws instead of returning false, so callers abort before starting a task or changing
     * session state.
     */
    fun checkNetwork() {
        if (!BCNetworkUtil.isNetworkConnected(context)) {
            throw BCTokenNoNetworkException()
        }
    }

    override fun setPaymentCallback(callback: BCTokenPaymentCallback?) {
        paymentCallback = callback
    }

    override fun setResetCallback(callback: BCTokenResetCallback?) {
        resetCallback = callback
    }

    /**
     * Derives one language string from the list and pushes it to the HTTP client and the web
     * socket when they exist; both null checks let this run before initialize without failing.
     */
    override fun setLanguages(languages: List<Locale?>?): LocaleListCompat {
        val localeString = getCurrentLanguage(languages)
        if (httpClient != null) {
            httpClient!!.language = localeString
        }
        webSocketManager?.setLanguage(localeString)

        // making SURE that the locale list has been set
        return getCurrentLocaleList(languages)
    }

    /**
     * Resets with notification of the reset callback.
     */
    override fun reset() {
        resetSdk(true)
    }

    /**
     * Same reset path, but resetLocalData is told not to call the reset callback.
     */
    override fun resetWithoutNotification() {
        resetSdk(false)
    }

    /**
     * Disconnects the socket first so no payment events arrive during teardown, then cancels any
     * running biometric prompt, then clears the session. It returns true whenever it does not
     * throw.
     */
    @Throws(BCTokenException::class)
    override fun lock(): Boolean {
        // close websocket
        webSocketManager!!.disconnect(false)

        // cancel fingerprint authentication
        session!!.fingerprintController.cancelAuthentication()

        // clear session
        session!!.clearSession(true)
        return true
    }

    /**
     * Being unlocked is judged only by whether the session currently holds a secret; no state
     * check is done, so it can be called in any state.
     */
    override fun isUnlocked(): Boolean {
        // no need to check login
        return session!!.secret != null
    }

    /**
     * Returns the maximum number of unlock attempts.
     *
     * @return int the maximum number of unlocking attempts.
     */
    override fun getNumOfMaxUnlockAttempts(): Int {
        // Fixed at 5 and not read from storage or the backend.
        return 5
    }

    /**
     * failedUnlockCount below zero means it has not been loaded yet; it is then read from storage
     * with 0 as the default, and later calls return the cached value.
     */
    override fun getNumOfFailedUnlocks(): Int {
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.failedUnlockCount < 0) {
            session.failedUnlockCount = session.storage.storage.getInt(0, "KEY_NUM_OF_FAILED_UNLOCKS")
        }
        return session.failedUnlockCount
    }

    override fun setupPin(
        pin: ByteArray?,
        salt: String?,
        rememberPin: Boolean,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // No PIN type and no encrypted PIN.
        setupPinInternal(pin, salt, null, rememberPin, null, callback)
    }

    /**
     * Uses a random UUID string as the PIN, 36 ASCII characters and so 36 bytes in UTF-8, which
     * passes the 4-byte minimum. rememberPin is forced to true, since the user never sees this PIN
     * and biometrics must be able to unlock with it later.
     */
    override fun setupSDKWithBiometricsOnly(salt: String?, callback: BCTokenResultCallback<Boolean>?) {
        // generate some long password
        var pin: ByteArray? = null
        try {
            pin = UUID.randomUUID().toString().toByteArray(StandardCharsets.UTF_8)
        } catch (e: Exception) {
            throw BCTokenException("Failed to generate pin.")
        }

        // setup the PIN
        setupPinInternal(pin, salt, null, true, null, callback)
    }

    override fun setupPin(
        pin: ByteArray?,
        salt: String?,
        type: String?,
        rememberPin: Boolean,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // Same as the shorter overload but forwards a PIN type.
        setupPinInternal(pin, salt, type, rememberPin, null, callback)
    }

    override fun setupPin(
        pin: ByteArray?,
        salt: String?,
        type: String?,
        rememberPin: Boolean,
        encryptedPin: ByteArray?,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // Forwards both a PIN type and an encrypted PIN to RegisterClientTask.
        setupPinInternal(pin, salt, type, rememberPin, encryptedPin, callback)
    }

    override fun unlockWithPin(
        pin: ByteArray?,
        rememberPin: Boolean,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // rememberInSDK is always false on this public path.
        unlockPinInternal(pin, rememberPin, false, callback)
    }

    /**
     * Starts a fingerprint scan only when the stored fingerprint flag is set, the hardware reports
     * availability and the controller has a cipher. If any of these fails the method returns
     * without calling the callback, so the caller gets no result at all.
     */
    override fun unlockWithFingerprint(callback: BCTokenFingerprintCallback?) {
        checkState(BCSdkState.SDK_REGISTERED)
        val fingerprintController = session!!.fingerprintController
        val authCallback = FingerprintAuthListener(this, callback)
        if (fingerprintController.tokenStorage.storage.getBoolean(
                "KEY_FINGERPRINT_ACTIVE",
                false
            ) && fingerprintController.isFingerprintAvailable() && fingerprintController.cipher != null
        ) {
            // A fresh CancellationSignal for each attempt lets cancelAuthentication stop this
            // scan; a signal that was already cancelled cannot be reused.
            fingerprintController.cancellationSignal = CancellationSignal()
            fingerprintController.cancelled = false
            fingerprintController.callback = authCallback
            val fingerprintManager =
                fingerprintController.context!!.getSystemService(FingerprintManager::class.java)
            // Uses the controller's cipher as the crypto object, so a successful scan unlocks that
            // cipher; flags are 0 and a null handler means the framework's default callback
            // thread.
            fingerprintManager!!.authenticate(
                FingerprintManager.CryptoObject(fingerprintController.cipher!!),
                fingerprintController.cancellationSignal, 0,
                FingerprintAuthCallback(fingerprintController), null
            )
        }
    }

    /**
     * Same gating as unlockWithFingerprint, but drives the androidx BiometricPrompt bound to the
     * given activity; if the gate fails, nothing happens and the callback is not called.
     */
    override fun unlockWithBiometric(
        activity: FragmentActivity,
        promptInfo: BCBiometricPromptInfo,
        callback: BCTokenFingerprintCallback?
    ) {
        checkState(BCSdkState.SDK_REGISTERED)
        val fingerprintController = session!!.fingerprintController
        val authCallback = BiometricAuthListener(this, callback)
        if (fingerprintController.tokenStorage.storage.getBoolean(
                "KEY_FINGERPRINT_ACTIVE",
                false
            ) && fingerprintController.isFingerprintAvailable() && fingerprintController.cipher != null
        ) {
            fingerprintController.cancelled = false
            fingerprintController.callback = authCallback
            // androidx BiometricPrompt requires a negative button text when device credentials are
            // not allowed, so promptInfo must supply one; confirmation is turned off so a passive
            // biometric match completes at once.
            val biometricPromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptInfo.getTitle())
                .setSubtitle(promptInfo.getSubTitle())
                .setDescription(promptInfo.getDescription())
                .setNegativeButtonText(promptInfo.getNegativeButtonText())
                .setConfirmationRequired(false)
                .build()
            // A new prompt is created for each attempt because it is tied to the passed activity,
            // and stored on the controller so cancellation can reach it.
            fingerprintController.biometricPrompt = BiometricPrompt(
                activity,
                fingerprintController.executor,
                BiometricPromptAuthCallback(fingerprintController)
            )
            fingerprintController.biometricPrompt!!.authenticate(
                biometricPromptInfo,
                BiometricPrompt.CryptoObject(fingerprintController.cipher!!)
            )
        }
    }

    /**
     * Cancels through the same controller path as lock, but requires the registered state first.
     */
    override fun stopUnlockWithFingerprint() {
        checkState(BCSdkState.SDK_REGISTERED)
        session!!.fingerprintController.cancelAuthentication()
    }

    /**
     * Identical to stopUnlockWithFingerprint; both routes share one controller.
     */
    override fun stopUnlockWithBiometric() {
        checkState(BCSdkState.SDK_REGISTERED)
        session!!.fingerprintController.cancelAuthentication()
    }

    /**
     * Needs the registered state and a connection, and the new PIN must be at least 4 bytes. All
     * three checks happen before the old PIN is written into the session, so a rejected call
     * leaves the secret as it was.
     */
    override fun changePin(
        oldPin: ByteArray?,
        newPin: ByteArray?,
        rememberPin: Boolean,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check new pin length
        if (newPin!!.size < 4) {
            throw BCTokenInvalidPinLengthException()
        }

        // set the old pin as secret
        session!!.setSecret(oldPin, rememberPin)

        // check unlock
        session!!.checkUnlocked()

        // start change secret task
        ChangeSecretTask(this, newPin, rememberPin, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * No state check, so it only reports the device and controller capability.
     */
    override fun isFingerprintAvailable(): Boolean {
        return session!!.fingerprintController.isFingerprintAvailable()
    }

    /**
     * Reads the persisted flag with false as default; the flag is the same one both unlock methods
     * check.
     */
    override fun isFingerprintActive(): Boolean {
        checkState(BCSdkState.SDK_REGISTERED)
        return session!!.fingerprintController.tokenStorage.storage.getBoolean(
            "KEY_FINGERPRINT_ACTIVE",
            false
        )
    }

    /**
     * Always returns true once the state check passes; clearing the stored fingerprint data makes
     * isFingerprintActive and the unlock gates fail afterwards.
     */
    override fun deactivateFingerprint(): Boolean {
        checkState(BCSdkState.SDK_REGISTERED)
        session!!.fingerprintController.clearFingerprintData()
        return true
    }

    /**
     * Returns the cached cards at once and, only when online and a callback is given, refreshes
     * them in FetchWalletTask. When offline, the callback gets a no-network error while the cached
     * list is still returned, so the caller may receive both a list and an error.
     */
    @Throws(BCTokenException::class)
    override fun getCards(callback: BCTokenResultCallback<List<BCCard>>?): List<BCCard>? {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check unlock
        session!!.checkUnlocked()

        // return cached cards
        val cachedCards = session!!.cardStore.getCards()

        // validate cards from remote
        if (BCNetworkUtil.isNetworkConnected(context)) {
            // start fetch wallet task
            if (callback != null) {
                FetchWalletTask(this, callback).executeOnExecutor(
                    BCBackgroundTask.THREAD_POOL_EXECUTOR
                )
            }
        } else {
            if (callback != null) {
                callback.onError(BCTokenNoNetworkException())
            }
        }

        // this will eventually not be up to date!
        return cachedCards
    }

    /**
     * Like getCards without any network activity or callback.
     */
    override fun getOfflineCards(): List<BCCard>? {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check unlock
        session!!.checkUnlocked()

        // return cached cards
        return session!!.cardStore.getCards()
    }

    /**
     * The app-facing card id is mapped to the server id first; a null or empty result reports
     * BCTokenNoCardException through the callback instead of throwing.
     */
    override fun removeCard(cardId: String?, callback: BCTokenResultCallback<Boolean>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // validate card id
        val virtualCardId = session!!.cardStore.getServerCardId(cardId)
        if (!TextUtils.isEmpty(virtualCardId)) {
            DeleteCardTask(this, virtualCardId, callback).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        } else {
            callback?.onError(BCTokenNoCardException())
        }
    }

    /**
     * Forwards an empty type and no public key.
     */
    override fun postQRCode(data: String?, callback: BCTokenResultCallback<BCTokenQRCodeResponse>?) {
        postQRCode(data, "", null, callback)
    }

    /**
     * Forwards the given type and no public key.
     */
    override fun postQRCode(data: String?, type: String?, callback: BCTokenResultCallback<BCTokenQRCodeResponse>?) {
        postQRCode(data, type, null, callback)
    }

    /**
     * Empty or null data is reported as BCTokenNotAllowedException through the callback; otherwise
     * QrCodeTask sends the payload.
     */
    override fun postQRCode(
        data: String?, type: String?, publicKey: String?,
        callback: BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // validate data
        if (!TextUtils.isEmpty(data)) {
            QrCodeTask(this, data, type, publicKey, callback).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        } else {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
        }
    }

    /**
     * A notification cached by onReceiveNotification can be acknowledged only once: it is removed
     * from the map here, so a second call with the same transaction id gets
     * BCTokenNotAllowedException.
     */
    override fun acknowledgeNotification(
        transactionId: Long, ack: BCAcknowledgeType?, callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // get transaction data
        val data: PaymentNotification? =
            session!!.notificationCallbacks[transactionId] as PaymentNotification?

        // remove pending callback
        if (data != null) {
            // Removed before the task starts, so the entry is gone even if the acknowledge request
            // later fails.
            session!!.notificationCallbacks.remove(transactionId)
        }
        if (data == null) {
            callback?.onError(BCTokenNotAllowedException())
        } else {
            // start acknowledge task
            AcknowledgeTask(this, data, ack, callback).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        }
    }

    /**
     * Cancel and approve share ApproveOrderWithTipTask: cancel passes the card id, a tip of 0 and
     * mode 2, while approvePayment passes no card id and mode 1. Either way the pending request is
     * consumed, so a second call for the same transaction is rejected.
     */
    override fun cancelPayment(
        transactionId: Long, cardId: String?,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // get payment data
        val data = session!!.removePendingCallback(transactionId)
        if (data == null) {
            callback?.onError(BCTokenNotAllowedException())
        } else {
            // start approve order with tip
            ApproveOrderWithTipTask(
                this,
                cardId,
                data, 0, 2,
                callback
            ).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * The pending payment cached by onRequestPaymentConfirmation is taken out of the session; an
     * unknown or already used transaction id is reported through the callback instead of throwing.
     */
    override fun approvePayment(
        transactionId: Long, cardId: String?, tipAmount: Int,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // get payment data
        val data = session!!.removePendingCallback(transactionId)
        if (data == null) {
            callback?.onError(BCTokenNotAllowedException())
        } else {
            // start approve order with tip
            ApproveOrderWithTipTask(
                this, null, data, tipAmount, 1,
                callback
            ).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Consumes the request cached by onRequestMerchantTokenConfirmation and confirms it with mode
     * 1; the cancel variant below uses mode 2.
     */
    override fun approveMerchantTokenRequest(
        transactionId: Long,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // get request
        val data = session!!.removePendingCallback(transactionId)
        if (data == null) {
            callback?.onError(BCTokenNotAllowedException())
        } else {
            // start merchant token confirm task
            MerchantTokenConfirmTask(
                this,
                data, 1, callback
            ).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Same lookup and task as approveMerchantTokenRequest, but with mode 2.
     */
    override fun cancelMerchantTokenRequest(
        transactionId: Long,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // get request
        val data = session!!.removePendingCallback(transactionId)
        if (data == null) {
            callback?.onError(BCTokenNotAllowedException())
        } else {
            // start merchant token confirm task
            MerchantTokenConfirmTask(
                this,
                data, 2, callback
            ).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Standard gate of state, network and unlock before CardRequestTask runs.
     */
    override fun requestCardRequestToken(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start card task
        CardRequestTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * An empty or null retailer id is reported through the callback rather than thrown, after the
     * state, network and unlock checks.
     */
    override fun getRetailerDetail(retailerId: String?, callback: BCTokenResultCallback<BCRetailer>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // validate retailer id
        if (!TextUtils.isEmpty(retailerId)) {
            RetailerFetchTask(this, retailerId, callback).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        } else {
            callback?.onError(BCTokenNotAllowedException())
        }
    }

    /**
     * Returns the current legal text only when it has not been accepted yet or the SDK is still
     * new. Example: current version 3 with accepted version 3 on a registered SDK gives null;
     * accepted version 2 gives the legal object. Without any legal text, currentVersion is -1, so
     * a registered SDK gets null.
     */
    override fun getLegal(): BCLegal? {
        val legalManager = LegalManager.getInstance()
        val currentState = session!!.getSdkState()
        val legalRepository = legalManager.tokenStorage
        val legal = legalRepository.getLegal()
        val currentVersion = if (legal != null) legal.getVersion() else -1

        // load the accepted legal version if not yet known
        if (legalRepository.lastCardIndex <= 0) {
            // lastCardIndex holds the accepted legal version here; values of 0 or below count as
            // not loaded and are refreshed from storage, with -1 as default.
            legalRepository.lastCardIndex =
                legalRepository.storage.storage.getInt(-1, "KEY_ACCEPTED_LEGAL_VERSION")
        }
        return if (currentVersion <= legalRepository.lastCardIndex
            && currentState != BCSdkState.SDK_NEW
        ) {
            null
        } else legal
    }

    /**
     * Delegates entirely to the LegalManager created during initialize or setCustomLegalProvider.
     */
    override fun syncLegal(callback: BCTokenResultCallback<BCLegal>) {
        val legalManager = LegalManager.getInstance()
        legalManager.syncLegal(callback)
    }

    /**
     * No state check; returns null when no legal text is present.
     */
    override fun getPrivacyUrl(): String? {
        val legalRepository = LegalManager.getInstance().tokenStorage
        val legal = legalRepository.getLegal()
        return if (legal != null) legal.getDataPrivacyUrl() else null
    }

    /**
     * Does nothing when no legal text is present. Otherwise the version is persisted and cached;
     * the cache is updated even when the write fails, so getLegal reflects the acceptance for this
     * process either way.
     */
    override fun acceptLegalTerms() {
        val legalRepository = LegalManager.getInstance().tokenStorage
        val legal = legalRepository.getLegal()
        if (legal != null) {
            val version = legal.getVersion()
            val preferencesManager = legalRepository.storage
            try {
                preferencesManager.storage.putInt(version, "KEY_ACCEPTED_LEGAL_VERSION")
            } catch (e: SecureStorageException) {
                BCLog.e(
                    "BCTokenSharedPreferencesManager",
                    "Failed to put ACCEPTED LEGAL VERSION to shared preferences!"
                )
            }
            legalRepository.lastCardIndex = version
        }
    }

    /**
     * The card must exist and be ACTIVE or PREVIEW; otherwise the method throws before any cache
     * or network work. When online, CreateSessionTask delivers the barcode through the callback,
     * and the method itself returns null whenever it returns normally.
     */
    override fun requestBarcodeForCard(
        cardId: String?,
        callback: BCTokenResultCallback<BCBarcode>?
    ): String? {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check unlock
        session!!.checkUnlocked()

        // validate id
        val card = session!!.cardStore.getCard(cardId) ?: throw BCTokenNoCardException()

        // check state
        if (card.getState() !== BCCardState.ACTIVE
            && card.getState() !== BCCardState.PREVIEW
        ) {
            throw BCTokenCardInvalidStateException()
        }

        // validate cache
        val cardStore = session!!.cardStore
        // The cache is loaded and validated before cardEntries is read, so the entries reflect the
        // current stored state.
        cardStore.loadCache()
        cardStore.validateCache()
        BCLog.d("BCTokenCardManager", "Validate barcodes for $cardId")
        if (cardStore.cardEntries.containsKey(cardId)) {
            val barcodes = (cardStore.cardEntries[cardId] as CardEntry).barcodes
            if (barcodes != null && barcodes.size > 0) {
                Date()
                val validBarcodes = LinkedList<Any?>()
                val iterator = barcodes.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    // a cached entry never passes the barcode type cast
                    throw ClassCastException()
                }
                cardStore.putBarcodes(cardId, validBarcodes)
            }
        }

        // pop cached offline barcode if potentially available
        val barcodeStore = session!!.cardStore
        barcodeStore.loadCache()
        barcodeStore.validateCache()
        if (barcodeStore.cardEntries.containsKey(cardId)) {
            val barcodes = (barcodeStore.cardEntries[cardId] as CardEntry).barcodes
            if (barcodes != null && barcodes.size > 0) {
                barcodes.pop()
                throw ClassCastException()
            }
        }
        // This log is reached only when no cached barcode was found for the card.
        BCLog.d("BCTokenCardManager", "Pop barcode for $cardId: null")

        // check network
        if (BCNetworkUtil.isNetworkConnected(context)) {
            // start create session task
            CreateSessionTask(this, cardId, callback).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        } else {
            // perform callback on error if network is offline
            if (callback != null) {
                // An offline call ends with a no-network error through the callback and a null
                // return.
                callback.onError(BCTokenNoNetworkException())
            }
        }
        return null
    }

    /**
     * Lazy load: the id is read from storage on first use and cached in the session; it stays null
     * if nothing was stored.
     */
    override fun getPrivaTraID(): String? {
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.deviceId == null) {
            session.deviceId = session.storage.storage.getString("KEY_PRIVATRA_ID", null)
        }
        return session.deviceId
    }

    /**
     * Available only to apps whose package name starts with the given prefix; that check runs
     * before the state check, so any other app always gets BCTokenNotAllowedException.
     */
    override fun getActiveUserId(): String? {
        if (!context!!.packageName.startsWith("com.spt.privatra")) {
            throw BCTokenNotAllowedException()
        }
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.userId == null) {
            session.userId = session.storage.storage.getString("KEY_ACTIVE_USER_ID", null)
        }
        return session.userId
    }

    /**
     * Returns 0 when no index has been stored.
     */
    override fun getLastCardIndex(): Int {
        return secureStorage!!.storage.getInt(0, " KEY_CARD_POS")
    }

    /**
     * Storage failures are logged and swallowed, so the caller is not told that the index was not
     * saved.
     */
    override fun setCardIndex(index: Int) {
        val preferencesManager = secureStorage!!
        try {
            preferencesManager.storage.putInt(index, " KEY_CARD_POS")
        } catch (e: SecureStorageException) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CARD POSITION to shared preferences!")
        }
    }

    /**
     * With a null callback the call does nothing. A cached portal URL is returned synchronously;
     * otherwise the card list is fetched and TokenIdForwardCallback resolves the URL afterwards.
     * The fallback goes through getCards, so an SDK that is not unlocked throws here.
     */
    override fun getPortalUrl(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // validate specified callback
        if (callback == null) {
            return
        }

        // execute callback immediately if we have a cached url
        val portalUrl = session!!.getPortalUrl()
        if (portalUrl != null) {
            callback.onResult(portalUrl)
        } else {
            val forwardCallback: BCTokenResultCallback<List<BCCard>>? =
                TokenIdForwardCallback(this, callback)

            // fetch cards to initialize url
            getCards(forwardCallback)
        }
    }

    /**
     * Same pattern as getPortalUrl, using the cached new-card URL and TokenForwardCallback.
     */
    override fun getNewCardUrl(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // validate specified callback
        if (callback == null) {
            return
        }

        // execute callback immediately if we have a cached url
        if (session!!.getNewCardUrl() != null) {
            callback.onResult(session!!.getNewCardUrl())
        } else {
            val forwardCallback: BCTokenResultCallback<List<BCCard>>? = TokenForwardCallback(this, callback)

            // fetch cards to initialize url
            getCards(forwardCallback)
        }
    }

    /**
     * Never uses a cached value; it always fetches the cards first and lets BottomSheetUrlCallback
     * work out the URL.
     */
    override fun getBottomSheetWebViewUrl(callback: BCTokenResultCallback<String>?) {
        // Check state
        checkState(BCSdkState.SDK_REGISTERED)

        // validate specified callback
        if (callback == null) {
            return
        }

        // fetch cards before resolving the url
        getCards(BottomSheetUrlCallback(this, callback))
    }

    /**
     * When a callback is present, any failed precondition (wrong state, locked or offline) yields
     * the default card menu instead of an error. Without a callback the exception is rethrown, and
     * once the checks pass the task starts even if the callback is null.
     */
    override fun requestCardMenus(callback: BCTokenResultCallback<BCCardMenu>?) {
        try {
            // check state
            checkState(BCSdkState.SDK_REGISTERED)

            // check unlock
            session!!.checkUnlocked()

            // check network
            checkNetwork()
        } catch (e: Exception) {
            if (callback != null) {
                callback.onResult(defaultCardMenu)
                return
            }
            throw e
        }

        // start card menus task
        GetCardMenusTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Same fallback behavior as requestCardMenus, but the task fetches the menu for one card id.
     */
    override fun requestCardMenuItemsForCard(cardId: String?, callback: BCTokenResultCallback<BCCardMenu>?) {
        try {
            // check state
            checkState(BCSdkState.SDK_REGISTERED)

            // check unlock
            session!!.checkUnlocked()

            // check network
            checkNetwork()
        } catch (e: Exception) {
            if (callback != null) {
                callback.onResult(defaultCardMenu)
                return
            }
            throw e
        }

        // start card menu for card id task
        GetCardMenuTask(this, cardId, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * pinLength below zero means not loaded; it is read from storage with -1 as default, so -1 can
     * remain when no length was stored.
     */
    override fun getPinLength(): Int {
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.pinLength < 0) {
            session.pinLength = session.storage.storage.getInt(-1, "KEY_PIN_LENGTH")
        }
        return session.pinLength
    }

    override fun setCustomLegalProvider(provider: BCCustomLegalProvider) {
        // Replaces the legal manager with one that uses the custom provider and the current
        // session; calling it before initialize fails on the null session.
        LegalManager.create(provider, session!!, environment)
    }

    /**
     * No state check, so this can be used to decide which other calls are allowed.
     */
    override fun getState(): BCSdkState {
        return session!!.getSdkState()
    }

    /**
     * Standard gate before WebViewUrlTask.
     */
    override fun requestTimelineViewUrl(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start timeline web view url task
        WebViewUrlTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * An inactive card blocks only the LIMITS and TRANSACTIONS deep links; other deep links
     * proceed for cards in any state, while an unknown card id throws BCTokenNoCardException
     * before any of that.
     */
    override fun requestPortalUrlForCard(
        cardId: String?,
        issuerId: String?,
        portalDeepLink: BCPortalDeepLink?,
        callback: BCTokenResultCallback<String>?
    ) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // validate id
        val card = session!!.cardStore.getCard(cardId) ?: throw BCTokenNoCardException()

        // check state
        if (card.getState() !== BCCardState.ACTIVE
            && card.getState() !== BCCardState.PREVIEW
        ) {
            // limits and transactions need an active or preview card
            if (portalDeepLink == BCPortalDeepLink.LIMITS
                || portalDeepLink == BCPortalDeepLink.TRANSACTIONS
            ) {
                // Thrown synchronously, so no task is started.
                throw BCTokenCardInvalidStateException()
            }
        }

        // start portal deep link task
        PortalDeepLinkTask(this, portalDeepLink, cardId, issuerId, callback)
            .executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    override fun requestTermsOfConditionsUrl(callback: BCTokenResultCallback<String>?) {
        // Returns a fixed URL synchronously, with no state, network or unlock check.
        callback?.onResult("https://www.example/de/rechtliches")
    }

    /**
     * Standard gate before TutorialFetchTask.
     */
    override fun requestTutorial(callback: BCTokenResultCallback<BCTutorial>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start tutorial task
        TutorialFetchTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Standard gate before PaymentSuccessUrlTask.
     */
    override fun requestVasPaymentSuccessUrl(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start payment success url task
        PaymentSuccessUrlTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Standard gate before DiscoverWebViewUrlTask.
     */
    override fun requestDiscoverViewUrl(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start discover web view url task
        DiscoverWebViewUrlTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Standard gate before LoyaltyClaimTask.
     */
    override fun requestLoyaltyClaimToken(callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start loyalty claim token task
        LoyaltyClaimTask(this, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Standard gate; the id is passed to the task unchecked.
     */
    override fun requestOnboardingUrl(id: String?, callback: BCTokenResultCallback<String>?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // start onboarding url task
        OnboardingUrlTask(this, id, callback).executeOnExecutor(
            BCBackgroundTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Works from a raw data string rather than a cached transaction, so no pending entry is looked
     * up or consumed; empty data is reported through the callback.
     */
    override fun approvePayment(data: String?, tip: String?, callback: BCTokenApproveResultCallback?) {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check network
        checkNetwork()

        // check unlock
        session!!.checkUnlocked()

        // check data
        if (!TextUtils.isEmpty(data)) {
            // start approve order with tip
            ApproveOrderTask(this, tip, data, callback).executeOnExecutor(
                BCBackgroundTask.THREAD_POOL_EXECUTOR
            )
        } else {
            if (callback != null) {
                callback.onError(BCTokenNotAllowedException())
            }
        }
    }

    override fun setLoyalityCallback(callback: BCTokenLoyalityCallback?) {
        // Replaces any earlier loyalty callback; only one can be registered.
        loyaltyCallback = callback
    }

    /**
     * Clears the field whatever callback is passed in.
     */
    override fun unregisterPaymentCallback(callback: BCTokenPaymentCallback?) {
        paymentCallback = null
    }

    override fun unregisterResetCallback(callback: BCTokenResetCallback?) {
        // Clears the field whatever callback is passed in, so resetLocalData then skips
        // notification.
        resetCallback = null
    }

    override fun unregisterLoyaltyCallback(callback: BCTokenLoyalityCallback?) {
        // Clears the field whatever callback is passed in.
        loyaltyCallback = null
    }

    /**
     * Parsed lazily from stored JSON and cached in the session. A parse failure leaves the cache
     * null, so the next call tries again.
     */
    override fun getUiSdkConfig(): BCUiSdkConfig? {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.uiSdkConfig == null) {
            val storage = session.storage.storage
            var config: BCUiSdkConfig? = null
            val rawJson = storage.getString(" KEY_UI_SDK_CONFIG", null)
            try {
                config = BCUiSdkConfig.fromJson(rawJson)
            } catch (e: Exception) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to get UI SDK CONFIG from shared preferences!")
            }
            session.uiSdkConfig = config
        }
        return session.uiSdkConfig
    }

    /**
     * Reads storage on every call, with false as default.
     */
    override fun isEnableExtendedCustomTextProvider(): Boolean {
        checkState(BCSdkState.SDK_REGISTERED)
        return session!!.storage.storage.getBoolean("ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER", false)
    }

    /**
     * While the cached flag is true, the stored value is read again with true as default; once it
     * becomes false, later calls return false without reading storage.
     */
    override fun isShowCardSettings(): Boolean {
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.showCardSettingsIcon) {
            session.showCardSettingsIcon =
                session.storage.storage.getBoolean(" KEY_SHOW_CARD_SETTINGS", true)
        }
        return session.showCardSettingsIcon
    }

    /**
     * Same caching as isShowCardSettings: rereads only while the cached flag is true.
     */
    override fun isShowDefaultCard(): Boolean {
        checkState(BCSdkState.SDK_REGISTERED)
        val session = session!!
        if (session.showDefaultCard) {
            session.showDefaultCard =
                session.storage.storage.getBoolean(" KEY_SHOW_DEFAULT_CARD", true)
        }
        return session.showDefaultCard
    }

    /**
     * With a null callback this returns at once. An SDK that is not registered answers false
     * instead of throwing, and no network or unlock check is made before the count task starts.
     */
    override fun hasOnboardedCards(id: String?, callback: BCTokenResultCallback<Boolean>?) {
        // validate callback
        if (callback == null) {
            return
        }

        // validate state
        if (session!!.getSdkState() != BCSdkState.SDK_REGISTERED) {
            callback.onResult(false)
            return
        }

        // start card validation task
        OnboardedCardsCountTask(this, id, callback)
            .executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Reads the stored notification, drops it and returns null once it is expired, and otherwise
     * increments its fetch counter and writes the updated JSON back. Missing or malformed JSON
     * yields null, so every call that returns a notification also counts one fetch.
     */
    override fun getValidatedLoyaltyNotification(): BCLoyaltyNotification? {
        // retrieve from shared prefs
        val rawJson = secureStorage!!.storage.getString("LOYALTY_NOTIFICATION", null)
        var entry: BCLoyaltyNotification? = null

        // parse the JSON object
        var json: JSONObject? = null
        if (rawJson != null) {
            try {
                // parse JSONObject
                json = JSONObject(rawJson)
            } catch (e: JSONException) {
                BCLog.e(
                    "BCTokenSharedPreferencesManager",
                    "Failed to get loyalty notification from shared preferences!"
                )
            }
        }
        if (json != null) {
            try {
                // parse JSONObject
                entry = BCLoyaltyNotification(json)

                // validate the notification
                if (entry.isExpired) {
                    // remove from preferences
                    secureStorage!!.storage.prefs.edit().remove("LOYALTY_NOTIFICATION").apply()
                    // The expired entry is removed before returning, so later calls return null
                    // without parsing it again.
                    return null
                }

                // Increment the amount of access the get loyalty notification function has been called
                entry.incrementFechted()

                // Writing the incremented value of fetches back into the loyaltyJson
                json.put("fetched", entry.fetchedEntries)

                // Persisting the modified notification back into the encrypted shared preferences
                val preferencesManager = secureStorage!!
                try {
                    // A write failure is only logged; the notification is still returned with its
                    // incremented count, which then may not be persisted.
                    preferencesManager.storage.putString("LOYALTY_NOTIFICATION", json.toString())
                } catch (e: SecureStorageException) {
                    BCLog.e(
                        "BCTokenSharedPreferencesManager",
                        "Failed to put loyalty notification to shared preferences!"
                    )
                }
            } catch (e: JSONException) {
                // Entry parse errors land here; if the constructor failed, entry is still null and
                // null is returned.
                BCLog.e("BCTokenManager", "Failed to parse loyalty notification from json!", e)
            }
        }
        return entry
    }

    override fun clearLoyaltyNotification() {
        // Removes only the loyalty key, leaving other preferences untouched.
        secureStorage!!.storage.prefs.edit().remove("LOYALTY_NOTIFICATION").apply()
    }

    override fun getEnvironment(): Environment? {
        return environment
    }

    /**
     * Returns the cached card synchronously; a remote refresh runs only when online and a callback
     * is given. An unknown id reports BCTokenNoCardException through the callback and returns
     * null, while offline calls get a no-network error and the cached card.
     */
    override fun getCardDetail(cardId: String?, callback: BCTokenResultCallback<BCCard>?): BCCard? {
        // check state
        checkState(BCSdkState.SDK_REGISTERED)

        // check unlock
        session!!.checkUnlocked()

        // validate id
        val card = session!!.cardStore.getCard(cardId)
        if (card != null) {
            // validate remotely (but immediately return cached card)
            if (BCNetworkUtil.isNetworkConnected(context)) {
                if (callback != null) {
                    CardFetchTask(this, cardId, callback)
                        .executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
                }
            } else {
                if (callback != null) {
                    callback.onError(BCTokenNoNetworkException())
                }
            }
        } else {
            if (callback != null) {
                callback.onError(BCTokenNoCardException())
            }
        }
        return card
    }

    /**
     * The request is cached under its transaction id before the app is told, so
     * approveMerchantTokenRequest or cancelMerchantTokenRequest can consume it; with no payment
     * callback the entry stays cached.
     */
    override fun onRequestMerchantTokenConfirmation(
        tokenRequestId: String?,
        transactionId: Long,
        cardId: String?,
        data: MerchantTokenRequest
    ) {
        // cache data
        session!!.pendingCallbacks[transactionId] = data
        if (paymentCallback != null) {
            paymentCallback!!.onRequestMerchantTokenConfirmation(
                tokenRequestId, transactionId, cardId, data.amount,
                data.currency, data.description, data.merchantName
            )
        }
    }

    /**
     * Cached in the same map as merchant token requests, so approvePayment and cancelPayment look
     * it up by transaction id; the false argument is passed to the app unchanged.
     */
    override fun onRequestPaymentConfirmation(
        tokenRequestId: String?,
        transactionId: Long,
        data: MerchantTokenRequest,
        payload: BCTransactionType?
    ) {
        // cache data
        session!!.pendingCallbacks[transactionId] = data
        if (paymentCallback != null) {
            paymentCallback!!.onRequestPaymentConfirmation(
                tokenRequestId, transactionId, false,
                data.amount, data.currency, data.description, data.merchantName, data.tipInfo, data.tipOptions,
                payload
            )
        }
    }

    /**
     * Relayed only when a payment callback is registered; nothing is cached.
     */
    override fun onTokenBurned(tokenRequestId: String?, valid: Boolean) {
        if (paymentCallback != null) {
            paymentCallback!!.onTokenBurned(tokenRequestId, valid)
        }
    }

    override fun onPaymentDidSucceed(
        tokenRequestId: String?,
        transactionId: Int,
        maskedPan: String?,
        title: String?,
        iconUrl: String?
    ) {
        // Relayed as received; nothing is cached.
        if (paymentCallback != null) {
            paymentCallback!!.onPaymentDidSucceed(
                tokenRequestId, transactionId, maskedPan, title, iconUrl
            )
        }
    }

    override fun onPaymentDidFail(
        tokenRequestId: String?,
        errorCode: Int,
        errorMessage: String?,
        maskedPan: String?,
        title: String?
    ) {
        // Relayed as received; nothing is cached.
        if (paymentCallback != null) {
            paymentCallback!!.onPaymentDidFail(tokenRequestId, errorCode, errorMessage, maskedPan, title)
        }
    }

    /**
     * Cached under its transaction id so acknowledgeNotification can find and consume it later;
     * the app only receives title, message and details.
     */
    override fun onReceiveNotification(
        tokenRequestId: String?, transactionId: Long, data: PaymentNotification
    ) {
        // Cache acknowledge data
        session!!.notificationCallbacks[transactionId] = data
        if (paymentCallback != null) {
            paymentCallback!!.onReceiveNotification(
                tokenRequestId, transactionId,
                data.title, data.message, data.details
            )
        }
    }

    override fun onMerchantTokenUpdate(callbackData: BCMerchantTokenMessage?) {
        // Passed through untouched, including null.
        if (paymentCallback != null) {
            paymentCallback!!.onMerchantTokenUpdate(callbackData)
        }
    }

    override fun onReceiveLoyaltyNotification() {
        // Dropped silently when no loyalty callback is registered; the notification itself is read
        // later through getValidatedLoyaltyNotification.
        if (loyaltyCallback != null) {
            loyaltyCallback!!.onReceiveLoyaltyNotification()
        }
    }
}

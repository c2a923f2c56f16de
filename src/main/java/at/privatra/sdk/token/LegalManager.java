package at.privatra.sdk.token;

/**
 * The legal terms: stored as "KEY_LEGAL"; synced from the app's custom provider when it has one.
 */
public final class LegalManager {

    public static LegalManager instance;

    public final BCCustomLegalProvider provider;
    public final TokenSession tokenStorage;
    public final BCTokenManager.Environment environment;

    public LegalManager(BCCustomLegalProvider provider, TokenSession tokenStorage, BCTokenManager.Environment environment) {
        this.provider = provider;
        this.tokenStorage = tokenStorage;
        this.environment = environment;
    }

    public static LegalManager getInstance() {
        return instance;
    }

    public static LegalManager create(BCCustomLegalProvider provider, TokenSession tokenStorage,
            BCTokenManager.Environment environment) {
        instance = new LegalManager(provider, tokenStorage, environment);
        return instance;
    }

    /**
     * Takes the provider's terms (if any) as the stored ones and hands the stored terms back.
     */
    public void syncLegal(BCTokenManager.BCTokenResultCallback<BCLegal> callback) {
        if (provider != null) {
            BCLegal legal = provider.getLegal();
            if (legal != null) {
                try {
                    tokenStorage.storage.storage.putString("KEY_LEGAL", legal.toJson());
                } catch (SecureStorageException e) {
                    BCLog.e("BCTokenSharedPreferencesManager", "Failed to put LEGAL to shared preferences!");
                }
                tokenStorage.legal = legal;
            }
        }
        callback.onResult(tokenStorage.getLegal());
    }
}

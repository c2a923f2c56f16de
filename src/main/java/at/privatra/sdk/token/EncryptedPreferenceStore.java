/*
 * Keeps preference values in a private SharedPreferences file, each value encrypted with one
 * 16-byte key and one shared IV that are generated once and stored in the same file, the key
 * wrapped with the KeyProvider's RSA public key. Entries come in two kinds: plain entries use
 * storageKey, unwrapped without a secret, and protected entries use primaryKey, unwrapped with the
 * caller's secret and guarded by an unlock token that must decrypt to a fixed marker. initialize
 * must have stored KEY_ENCRYPTED_KEY before any key can be unwrapped. changeSecret and rekey
 * rewrite the existing entries and update the cached keys, IV and mode to match.
 */
package at.privatra.sdk.token;

import keystore.KeyProvider;
import crypto.SecureCrypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted shared preference.
 */
public final class EncryptedPreferenceStore {

  /**
   * Random source mode passed to each LinuxPRNGSecureRandom that produces key and IV bytes.
   */
  public final BCRandomMode randomMode;
  /**
   * Supplies the public key that wraps the stored key and is passed to SecureCrypto.decryptKey to
   * unwrap it.
   */
  public final KeyProvider keyProvider;
  public final SharedPreferences prefs;

  // key used for entries stored without a secret
  public SecretKeySpec storageKey;

  // primary key used for entries protected by the secret
  public SecretKeySpec primaryKey;

  // secondary key used while changing the secret
  public SecretKeySpec secondaryKey;

  /**
   * Selects the RSA transformation for wrapping and is passed to every SecureCrypto encrypt and
   * decrypt call.
   */
  public BCSecurityMode securityMode; // changed when rekeying
  /**
   * Cached IV, shared by all entries; null until initialize or rekey creates one or getIv loads it
   * from KEY_CRYPTO_IV.
   */
  public byte[] ivBytes = null;
  /**
   * Set by checkUnlocked once the unlock token has matched; while true, later checks pass whatever
   * secret is given.
   */
  public boolean unlocked;

  /**
   * Any failure while creating the key or IV is wrapped in SecureStorageException, so a store that
   * was constructed has KEY_ENCRYPTED_KEY present.
   */
  public EncryptedPreferenceStore(final Context context, final KeyProvider kp,
      final BCSecurityMode m, final BCRandomMode r) throws SecureStorageException {
    keyProvider = kp;
    prefs = context.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences", Context.MODE_PRIVATE);
    securityMode = m;
    randomMode = r;

    try {
      initialize();
    } catch (final Exception e) {
      throw new SecureStorageException("Failed to initialize Crypto.", e);
    }
  }

  /**
   * Does work only when KEY_ENCRYPTED_KEY is absent; on later runs nothing changes and the IV is
   * loaded lazily by getIv.
   */
  public void initialize() throws TokenStorageException, SecureStorageException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (prefs.getString("KEY_ENCRYPTED_KEY", null) == null)
    {
      // key is generated on first time set up, wrapped with the RSA public key and persisted
      final byte[] prngSeed = PrngSeed.SEED;
      final BCTokenSecurePRNG.LinuxPRNGSecureRandom keyRandom = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
      // The 16 random bytes are the raw key; only their wrapped form is persisted, Base64 encoded.
      final byte[] keyBytes = new byte[16];
      keyRandom.engineNextBytes(keyBytes);
      Cipher cipher = Cipher.getInstance(securityMode.getRSATransformation());
      cipher.init(Cipher.ENCRYPT_MODE, keyProvider.getPublicKey());

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
      cipherOutputStream.write(keyBytes);
      // Closing the CipherOutputStream runs the final cipher step; before that, outputStream may
      // not yet hold the complete wrapped key.
      cipherOutputStream.close();
      final String encodedKey = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putString("KEY_ENCRYPTED_KEY", encodedKey);
      editor.apply();

      try {
        final BCTokenSecurePRNG.LinuxPRNGSecureRandom ivRandom = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
        // The IV is stored under KEY_CRYPTO_IV and also cached in ivBytes, so getIv need not read
        // it back.
        final byte[] ivBytes = new byte[16];
        ivRandom.engineNextBytes(ivBytes);
        this.ivBytes = ivBytes;

        final SharedPreferences.Editor editorIv = prefs.edit();
        editorIv.putString("KEY_CRYPTO_IV", Base64.encodeToString(ivBytes, Base64.DEFAULT));
        editorIv.apply();
      } catch (Exception e) {
        throw new SecureStorageException("Crypto not initialized!");
      }
    }
  }

  /**
   * Any failure, including a wrong secret, is wrapped in SecureStorageException.
   */
  public void putEncryptedString(final byte[] secret, final String key, final String value) throws SecureStorageException {
    try {
      putEncrypted(secret, key, value.getBytes(StandardCharsets.UTF_8), false);
    } catch (Exception e) {
      throw new SecureStorageException(StringUtil.format("Failed to putString ", key ," to shared preferences!"), e);
    }
  }

  public void putEncrypted(final byte[] secret, final String key, final byte[] value, final boolean usesecond)
          throws TokenStorageException, SecureStorageException
          , IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // secret changes storage access excluding KEY_UNLOCK_TOKEN
    if(!usesecond && key.compareTo("KEY_UNLOCK_TOKEN") != 0)
    {
      checkUnlocked(secret);
    }

    String encryptedBase64 = "";
    // Each key is unwrapped from the stored key once and then cached; during changeSecret,
    // secondaryKey is unwrapped with the new secret.
    if (usesecond)
    {
      if (secondaryKey == null)
      {
        secondaryKey = unwrapKey(secret);
      }

      encryptedBase64 = SecureCrypto.encrypt(secondaryKey, value, securityMode, getIv());
    }
    else
    {
      if (primaryKey == null)
      {
        primaryKey = unwrapKey(secret);
      }

      encryptedBase64 = SecureCrypto.encrypt(primaryKey, value, securityMode, getIv());
    }

    // apply persists in the background, but later reads through prefs see the new value at once.
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, encryptedBase64);
    editor.apply();
  }

  // re-encrypts all stored entries under a newly generated key and IV
  public void rekey(final byte[] secret, final List<String> excludeKeys) throws TokenStorageException, SecureStorageException
      , IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    try {
      // renew IV
      final byte[] prngSeed = PrngSeed.SEED;
      // The new IV is stored and cached before any entry is rewritten, so every value encrypted
      // below uses it.
      final BCTokenSecurePRNG.LinuxPRNGSecureRandom ivRandom = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
      byte[] newIv = new byte[16];
      ivRandom.engineNextBytes(newIv);
      ivBytes = newIv;
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putString("KEY_CRYPTO_IV", Base64.encodeToString(newIv, Base64.DEFAULT));
      editor.apply();
    } catch (Exception e) {
      throw new SecureStorageException("Crypto not initialized!");
    }

    // Rewritten data always uses this fixed mode; securityMode itself is switched only after the
    // loop, so current entries are still decrypted with the old mode.
    final BCSecurityMode storedSecurityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;

    final BCTokenSecurePRNG.LinuxPRNGSecureRandom keyRandom = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
    final byte[] newKeyBytes = new byte[16];
    keyRandom.engineNextBytes(newKeyBytes);
    final Cipher newcipher = Cipher.getInstance(storedSecurityMode.getRSATransformation());
    newcipher.init(Cipher.ENCRYPT_MODE, keyProvider.getPublicKey());
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    final CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, newcipher);
    cipherOutputStream.write(newKeyBytes);
    cipherOutputStream.close();
    // update persisted key
    final String encodedKey = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    // Both new keys come from the same wrapped bytes: newSKey unwrapped without a secret for plain
    // entries, newPKey with the secret for protected ones.
    final SecretKeySpec newSKey = SecureCrypto.decryptKey(keyProvider, Base64.decode(encodedKey, Base64.DEFAULT), null, storedSecurityMode);
    final SecretKeySpec newPKey = SecureCrypto.decryptKey(keyProvider, Base64.decode(encodedKey, Base64.DEFAULT), secret, storedSecurityMode);

    // One editor collects every rewritten value and applies them at the end together with the new
    // wrapped key; the key set is read before any of them is written.
    final SharedPreferences.Editor editor = prefs.edit();
    for (final String key : prefs.getAll().keySet())
    {
      final String reencrypted;
      // The wrapped key and the IV are not encrypted entries and are left out of the rewrite.
      if(key.compareTo("KEY_ENCRYPTED_KEY") == 0 || key.compareTo("KEY_CRYPTO_IV") == 0)
      {
        continue;
      }
      else if (excludeKeys.contains(key))
      {
        // Keys named in excludeKeys are plain entries: they are read with the current storageKey
        // and rewritten under newSKey.
        final byte[] currentlyEncrypted = getEncryptedBytes(key);
        reencrypted = SecureCrypto.encrypt(newSKey, currentlyEncrypted, storedSecurityMode, getIv());
      }
      else
      {
        // will decrypt with old key
        final byte[] currentlyDecrpyted = getDecryptedBytes(key, secret);
        // Every other entry, KEY_UNLOCK_TOKEN included, is treated as protected and rewritten
        // under newPKey.
        reencrypted = SecureCrypto.encrypt(newPKey, currentlyDecrpyted, storedSecurityMode, getIv());
      }

      editor.putString(key, reencrypted);
    }

    // persist new encrypted key
    editor.putString("KEY_ENCRYPTED_KEY", encodedKey);
    editor.apply();

    // The in-memory mode and keys change only after every entry was rewritten, because the loop
    // still needs the old ones to read existing values.
    securityMode = storedSecurityMode;
    storageKey = newSKey; // new storage key
    primaryKey = newPKey; // new decryption key
    secondaryKey = null; // drop old decryption key
  }

  /**
   * Moves each protected entry from the old secret's key to the new secret's key; excludeKeys
   * names plain entries to leave alone. The old secret must pass checkUnlocked first, and any
   * failure in the loop is wrapped in SecureStorageException.
   */
  public void changeSecret(byte[] oldSecret, byte[] newSecret
          , String[] excludeKeys) throws SecureStorageException
  {
    checkUnlocked(oldSecret);

    try {
      for (final String key : prefs.getAll().keySet())
      {
        // The wrapped key, the IV and the unlock token are skipped; the token is written fresh
        // under the new secret at the end.
        if(key.compareTo("KEY_ENCRYPTED_KEY") == 0
                || key.compareTo("KEY_UNLOCK_TOKEN") == 0
                || key.compareTo("KEY_CRYPTO_IV") == 0)
        {
          continue;
        }

        boolean update = true;
        for (String excl : excludeKeys)
        {
          if(excl.compareTo(key) == 0)
          {
            update = false;
            break;
          }
        }

        if(!update)
        {
          continue;
        }

        // decrypt with primary key
        final byte[] bytes = getDecryptedBytes(key, oldSecret);
        // encrypt with secondary key
        putEncrypted(newSecret, key, bytes, true);
      }
    } catch (Exception e) {
      throw new SecureStorageException("Failed to change secret for stored shared preferences.", e);
    }

    // The key unwrapped with the new secret becomes primaryKey; if no entry was rewritten,
    // secondaryKey is still null, so primaryKey is cleared and is unwrapped again on next use.
    primaryKey = secondaryKey;
    secondaryKey = null;

    // write unlock token under the new secret
    putEncryptedString(newSecret, "KEY_UNLOCK_TOKEN", "PRIVATRA_SDK_SHARED_PREFERENCES");
  }

  /**
   * Reads a plain entry with storageKey and no secret check; any exception is logged and yields
   * defVal.
   */
  public String getString(final String key, final String defVal) {
    try {
      final byte[] bytes = getEncryptedBytes(key);
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (Exception e) {
      BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
    }
    return defVal;
  }

  /**
   * Same as getString but returns the raw decrypted bytes, or null on any exception.
   */
  public byte[] getBytesSafe(final String key) {
    try {
      return getEncryptedBytes(key);
    } catch (Exception e) {
      BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
    }
    return null;
  }

  /**
   * Reads a protected entry; a wrong secret, a locked store or any other exception gives null
   * instead of throwing, which checkUnlocked depends on.
   */
  public String getDecryptedString(final String key, final byte[] secret) {
    try {
      final byte[] bytes = getDecryptedBytes(key, secret);
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (Exception e) {
      BCLog.e("BCTokenSharedPreferences", "Failed to getString " + key + " from shared preferences!");
    }
    return null;
  }
  
  /**
   * Writes a plain entry under storageKey; no unlock check is done.
   */
  public void putString(final String key, final String value) throws SecureStorageException {
    try {
      putBytes(key, value.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new SecureStorageException(StringUtil.format("Failed to putString ", key ," to shared preferences!"), e);
    }
  }

  /**
   * Decodes the first four bytes big-endian, matching putInt; any exception, including a value
   * shorter than four bytes, returns defVal. The argument order is defVal then key, the reverse of
   * getString.
   */
  public int getInt(final int defVal, final String key) {
    try {
      final byte[] bytes = getEncryptedBytes(key);
      return ByteBuffer.wrap(bytes).getInt();
    } catch (Exception e) {
      BCLog.e("BCTokenSharedPreferences" , "Failed to getInt " + key + " from shared preferences!");
      return defVal;
    }
  }
  
  public void putInt(final int nr, final String key) throws SecureStorageException {
    // Big-endian encoding: for example 258 becomes {0, 0, 1, 2}, which ByteBuffer.getInt in getInt
    // reads back as 258.
    final byte[] bytes = new byte[] {(byte) (nr >>> 24),(byte) (nr >>> 16),(byte) (nr >>> 8),(byte) nr};
    try {
      putBytes(key, bytes);
    } catch (Exception e) {
      throw new SecureStorageException(StringUtil.format("Failed to putInt ", key ," to shared preferences!"), e);
    }
  }

  public boolean getBoolean(final String key, final boolean defVal) {
    try {
      final byte[] bytes = getEncryptedBytes(key);
      // Any non-zero first byte reads as true; an empty value throws and falls back to defVal.
      return bytes[0] != ((byte) 0x00);
    } catch (Exception e) {
      BCLog.e("BCTokenSharedPreferences" , "Failed to getBoolean " + key + " from shared preferences!");
      return defVal;
    }
  }
  
  public void putBoolean(final String key, final boolean enable) throws SecureStorageException {
    final byte[] bytes = new byte[] {enable?((byte) 0x01):((byte) 0x00)};
    try {
      putBytes(key, bytes);
    } catch (Exception e) {
      throw new SecureStorageException(StringUtil.format("Failed to putBoolean ", key ," to shared preferences!"), e);
    }
  }

  /**
   * Decrypts a protected entry with the cached primaryKey when there is one; only when it is null
   * is the key unwrapped with the given secret.
   */
  public byte[] getDecryptedBytes(final String key, final byte[] secret)
          throws TokenStorageException, SecureStorageException
          , IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
          , BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // secret changes storage access excluding KEY_UNLOCK_TOKEN
    if(key.compareTo("KEY_UNLOCK_TOKEN") != 0)
    {
      checkUnlocked(secret);
    }
    
    final String currentlyEncrypted = prefs.getString(key, null);
    final SecretKeySpec decryptKey = (primaryKey != null) ? primaryKey : unwrapKey(secret);
    final byte[] decrypted = SecureCrypto.decrypt(decryptKey, currentlyEncrypted, securityMode, getIv());
    // the key is kept once the store is unlocked or it has read a valid unlock token
    if (key.compareTo("KEY_UNLOCK_TOKEN") != 0
        || "PRIVATRA_SDK_SHARED_PREFERENCES".equals(new String(decrypted, StandardCharsets.UTF_8)))
    {
      primaryKey = decryptKey;
    }
    return decrypted;
  }

  /**
   * Plain entries ignore any secret: storageKey is unwrapped once with a null secret and then
   * cached.
   */
  public void putBytes(final String key, final byte[] bytes)
          throws TokenStorageException, SecureStorageException
          , IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
          , BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    if (storageKey == null)
    {
      storageKey = unwrapKey(null);
    }

    final String encryptedBase64 = SecureCrypto.encrypt(storageKey, bytes, securityMode, getIv());
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, encryptedBase64);
    editor.apply();
  }

  /**
   * The secret is checked only until the first success; after that unlocked stays true and the
   * secret is ignored. A failed check resets unlocked and throws.
   */
  public void checkUnlocked(final byte[] secret) throws SecureStorageException
  {
    if (unlocked)
    {
      return;
    }
    final String token = getDecryptedString("KEY_UNLOCK_TOKEN", secret);
    if (token != null && token.compareTo("PRIVATRA_SDK_SHARED_PREFERENCES") == 0)
    {
      unlocked = true;
    }
    else
    {
      unlocked = false;
      // wrong secret
      throw new SecureStorageException("Shared preferences are locked - wrong secret!");
    }
  }

  /**
   * Returns the cached IV, loading it from KEY_CRYPTO_IV on first use; returns null, without
   * caching, when no IV has been stored.
   */
  public byte[] getIv()
  {
    if (ivBytes == null)
    {
      final String encodedIv = prefs.getString("KEY_CRYPTO_IV", null);
      if (encodedIv == null)
      {
        return null;
      }
      ivBytes = Base64.decode(encodedIv, Base64.DEFAULT);
    }

    return ivBytes;
  }

  /**
   * Decrypts an entry with storageKey and returns the plaintext bytes, so it serves plain entries
   * only.
   */
  public byte[] getEncryptedBytes(final String key)
          throws TokenStorageException, SecureStorageException
          , IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
          , BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    final String currentlyEncrypted = prefs.getString(key, null);

    if (storageKey == null)
    {
      storageKey = unwrapKey(null);
    }
    return SecureCrypto.decrypt(storageKey, currentlyEncrypted, securityMode, getIv());
  }

  /**
   * Unwraps the stored key for the given secret, or for plain use when secret is null, in the
   * current securityMode; throws SecureStorageException if initialize never stored a key.
   */
  public SecretKeySpec unwrapKey(final byte[] secret) throws TokenStorageException
          , SecureStorageException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    final String currentlyEncrypted = prefs.getString("KEY_ENCRYPTED_KEY", null);
    if (currentlyEncrypted == null)
    {
      throw new SecureStorageException("Crypto not initialized!");
    }
    final byte[] base64decode = Base64.decode(currentlyEncrypted, Base64.DEFAULT);
    return SecureCrypto.decryptKey(keyProvider, base64decode, secret, securityMode);
  }


}

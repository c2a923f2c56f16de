/*
 * Wraps a keyset of AEAD primitives so callers see a single AEAD. Encryption always uses the
 * primary entry and prefixes its identifier. Decryption looks up candidate entries by the
 * ciphertext's first five bytes, then falls back to entries stored under the raw prefix. The
 * keyset holder supplies the primary entry through first, annotations through second and candidate
 * lists through lookup; both monitors are fixed at construction.
 */
package crypto.primitives;

import annotation.Annotations;

import bytes.ByteArrays;

import core.AeadPrimitive;
import core.CryptoKey;
import core.PrimitiveEntry;

import holders.CompositeHolder;

import internal.MonitoringFactory;
import internal.MonitoringRegistry;
import internal.MonitoringUtil;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public final class KeysetAeadWrapper implements AeadPrimitive {
    /**
     * Holds the primary entry in first and annotations in second, and answers prefix lookups;
     * shared by both operations and never reassigned.
     */
    public final CompositeHolder keyset;
    public final io.flutter.plugins.camerax.y_2 encryptMonitor;
    public final io.flutter.plugins.camerax.y_2 decryptMonitor;

    public KeysetAeadWrapper(CompositeHolder keyset) {
        this.keyset = keyset;
        // Both branches end with the default monitoring client for encrypt and decrypt; only a
        // keyset with annotations also resolves a factory, falling back when none is registered.
        boolean empty = ((Annotations) keyset.second).entries.isEmpty();
        io.flutter.plugins.camerax.y_2 defaultMonitor = MonitoringUtil.defaultClient;
        if (!empty) {
            MonitoringFactory registered = (MonitoringFactory) MonitoringRegistry.current.value.get();
            MonitoringFactory factory = registered == null ? MonitoringRegistry.fallback : registered;
            MonitoringUtil.describeKeyset(keyset);
            factory.getClass();
            encryptMonitor = defaultMonitor;
            decryptMonitor = defaultMonitor;
        } else {
            encryptMonitor = defaultMonitor;
            decryptMonitor = defaultMonitor;
        }
    }

    /**
     * Encrypts {@code plaintext} with {@code associatedData} using the primary entry and prepends
     * that entry's identifier.
     *
     * @return resulting ciphertext
     */
    @Override
    public final byte[] encrypt(final byte[] plaintext, final byte[] associatedData)
            throws GeneralSecurityException {
        io.flutter.plugins.camerax.y_2 monitor = encryptMonitor;
        CompositeHolder handle = keyset;
        try {
            byte[] identifier = ((PrimitiveEntry) handle.first).identifier;
            // The output is the primary's identifier followed by its ciphertext; the identifier is
            // copied so the concatenation gets a copy rather than the entry's own array.
            byte[] output = ByteArrays.concat(
                    identifier == null ? null : Arrays.copyOf(identifier, identifier.length),
                    ((AeadPrimitive) ((PrimitiveEntry) handle.first).primitive).encrypt(plaintext, associatedData));
            int keyId = ((PrimitiveEntry) handle.first).keyId;
            monitor.getClass();
            return output;
        } catch (GeneralSecurityException e) {
            monitor.getClass();
            throw e;
        }
    }

    /**
     * Decrypts {@code ciphertext} with {@code associatedData}, first with the entries matching its
     * 5-byte prefix and then with the raw entries.
     *
     * @return resulting plaintext
     */
    @Override
    public final byte[] decrypt(final byte[] ciphertext, final byte[] associatedData)
            throws GeneralSecurityException {
        CompositeHolder handle = keyset;
        io.flutter.plugins.camerax.y_2 monitor = decryptMonitor;

        // Try non-raw keys (a ciphertext with prefix).
        if (ciphertext.length > 5) {
            byte[] prefix = Arrays.copyOf(ciphertext, 5);
            byte[] ciphertextNoPrefix =
                    Arrays.copyOfRange(ciphertext, 5, ciphertext.length);
            for (PrimitiveEntry entry : (List<PrimitiveEntry>) handle.lookup(prefix)) {
                try {
                    byte[] output = ((AeadPrimitive) entry.primitive).decrypt(ciphertextNoPrefix, associatedData);
                    monitor.getClass();
                    return output;
                } catch (GeneralSecurityException e) {
                    // A failed candidate is logged and the next matching entry is tried, so
                    // several keys sharing a prefix are all attempted.
                    AeadSupport.logger.info("ciphertext prefix matches a key, but cannot decrypt: " + e);
                    continue;
                }
            }
        }
        // Let's try raw keys.
        byte[] rawPrefix = CryptoKey.rawPrefix;
        // Raw entries get the whole ciphertext, including any bytes that were treated as a prefix
        // above.
        for (PrimitiveEntry entry : (List<PrimitiveEntry>) handle.lookup(rawPrefix)) {
            try {
                byte[] output = ((AeadPrimitive) entry.primitive).decrypt(ciphertext, associatedData);
                monitor.getClass();
                return output;
            } catch (GeneralSecurityException e) {
                // Continue.
            }
        }

        monitor.getClass();
        // Individual entry errors are discarded, so callers see only this generic failure.
        throw new GeneralSecurityException("decryption failed");
    }
}

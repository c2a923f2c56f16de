/*
 * Runs registration once, when the class is first initialized: it builds a primitive-to-source map
 * for the AEAD source and then registers the AEAD wrapper and key manager with the shared
 * registry.
 */
package crypto.primitives;

import core.AeadPrimitive;
import core.PrimitiveRegistry;

import flags.RegistrationFlags;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

import keytypes.KeyTypeDescriptor;
import keytypes.PrimitiveSource;

import proto.AeadKeyProto;
import proto.ConfigProto;

public abstract class PrimitiveConfig {
    public static final int VERSION;

    static {
        VERSION = 0;
        PrimitiveSource[] keyTypes = {new PrimitiveSource(AeadPrimitive.class, 11)};
        HashMap map = new HashMap<>();
        PrimitiveSource keyType = keyTypes[0];
        // Rejects a second source for the same primitive class; with a single source in a fresh
        // map this check passes.
        boolean containsKey = map.containsKey(keyType.primitiveClass);
        Class primitiveClass = keyType.primitiveClass;
        if (containsKey) {
            String message = androidx.media2.session.a_2.h(primitiveClass,
                    new StringBuilder("KeyTypeManager constructed with duplicate factories for primitive "));
            throw new IllegalArgumentException(message);
        }
        map.put(primitiveClass, keyType);
        Class firstPrimitiveClass = keyTypes[0].primitiveClass;
        Collections.unmodifiableMap(map);
        int configNameField = ConfigProto.CONFIG_NAME_FIELD_NUMBER;

        // Registers the wrapper and, unless registration is restricted, the key type.
        try {
            PrimitiveRegistry.registerWrapper(AeadSupport.wrapper);
            // When registration is restricted, only the wrapper is registered, not the key type.
            if (!RegistrationFlags.restricted.get()) {
                PrimitiveSource[] managerKeyTypes = {new PrimitiveSource(AeadPrimitive.class, 11)};
                PrimitiveRegistry.registerKeyManager(
                        new KeyTypeDescriptor(AeadKeyProto.class, managerKeyTypes, 10), true);
            }
        } catch (GeneralSecurityException e) {
            // Turning the failure into an initializer error makes class initialization fail, and
            // later uses of the class then throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
}

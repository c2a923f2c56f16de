package at.privatra.sdk.bluetooth;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Holds a Diffie-Hellman key pair.
 */
public final class DhKeyPair {

    /**
     * The private key.
     */
    public DHPrivateKey privateKey;

    /**
     * The public key.
     */
    public DHPublicKey publicKey;

}

/*
 * Holds what is needed to verify a JWT: a signature algorithm, a public key and an empty claims
 * map. The constructor rejects a missing algorithm or key with BCTokenJWTException.
 */
package at.privatra.sdk.token;

import java.security.PublicKey;
import java.util.HashMap;

final class BCTokenJWTVerifier {

    protected enum Algorithm {
        /**
         * The stored name is a Java signature algorithm name, here SHA-256 with RSA for the JWT
         * alg RS256.
         */
        RS256("SHA256withRSA"),;

        private String algorithmName;

        Algorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }

        public final String getAlgorithm() {
            return algorithmName;
        }
    }

    private Algorithm algorithm;
    private PublicKey publicKey;

    private HashMap<String, Object> claims;

    protected BCTokenJWTVerifier(Algorithm algorithm, PublicKey publicKey) throws BCTokenJWTException {
        if (algorithm == null) {
            throw new BCTokenJWTException("Algorithm not set.");
        }
        if (publicKey == null) {
            throw new BCTokenJWTException("Public key not set.");
        }
        this.claims = new HashMap<>();
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }

}

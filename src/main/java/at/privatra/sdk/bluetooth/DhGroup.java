package at.privatra.sdk.bluetooth;

import java.math.BigInteger;

/**
 * Diffie-Hellman group 1: a 1536-bit MODP prime with generator 2.
 */
public final class DhGroup {

    /**
     * Get the generator.
     *
     * @param group The group index.
     *
     * @return The generator.
     */
    public static BigInteger getGenerator(int group) {
        // Only group 1 is valid. Any other index throws NullPointerException from
        // getGeneratorLong.
        long generatorLong = DhGroup.getGeneratorLong(group);

        return BigInteger.valueOf(generatorLong);
    }

    /**
     * Get the generator as a long.
     *
     * @param group The group index.
     *
     * @return The generator.
     */
    public static long getGeneratorLong(int group) {
        switch (group) {
            case 1:
                return 2;
            default:
                // Only group 1 is supported.
                throw new NullPointerException();
        }
    }

    /**
     * Get the prime.
     *
     * @param group The group index.
     *
     * @return The prime.
     */
    public static BigInteger getPrime(int group) {
        String primeHex = DhGroup.getPrimeHex(group);

        // Parsed as base 16, so the string must contain hex digits only.
        return new BigInteger(primeHex, 16);
    }

    /**
     * Get the prime hex string.
     *
     * @param group The group index.
     *
     * @return The prime.
     */
    public static String getPrimeHex(int group) {
        switch (group) {
            case 1:
                // The chunks join into one number: 16 + 11×32 + 16 = 384 hex digits, i.e. 1536
                // bits, matching the class comment.
                return "FFFFFFFFFFFFFFFF" +
                        "C90FDAA22168C234C4C6628B80DC1CD1" +
                        "29024E088A67CC74020BBEA63B139B22" +
                        "514A08798E3404DDEF9519B3CD3A431B" +
                        "302B0A6DF25F14374FE1356D6D51C245" +
                        "E485B576625E7EC6F44C42E9A637ED6B" +
                        "0BFF5CB6F406B7EDEE386BFB5A899FA5" +
                        "AE9F24117C4B1FE649286651ECE45B3D" +
                        "C2007CB8A163BF0598DA48361C55D39A" +
                        "69163FA8FD24CF5F83655D23DCA3AD96" +
                        "1C62F356208552BB9ED529077096966D" +
                        "670C354E4ABC9804F1746C08CA237327" +
                        "FFFFFFFFFFFFFFFF";
            default:
                // Only group 1 is supported.
                throw new NullPointerException();
        }
    }
}

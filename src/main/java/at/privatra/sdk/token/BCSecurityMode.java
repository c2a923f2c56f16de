package at.privatra.sdk.token;

/**
 * How the encrypted preferences wrap their AES key (RSA padding) and encrypt entries (AES mode).
 */
public enum BCSecurityMode {
    RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING("RSA/ECB/OAEPPadding"),
    RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING("RSA/ECB/PKCS1Padding");

    private final String rsaTransformation;

    BCSecurityMode(String rsaTransformation) {
        this.rsaTransformation = rsaTransformation;
    }

    public String getRSATransformation() {
        return rsaTransformation;
    }
}

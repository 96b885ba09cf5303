package com.rsa.sslj.asn1;

/**
 * What the crypto module offers: FIPS 140 validated crypto and evaluation status.
 */
public final class FipsSupport {

    private FipsSupport() {
    }

    /**
     * Whether FIPS 140 compliant crypto is available: only when the crypto
     * module runs a FIPS 140 mode (mode values 0, 2, 3 and 4).
     */
    public static boolean isFips140Compliant() {
        return CryptoJSupport.isAvailable() && CryptoContext.getDefaultMode() != com.rsa.jsse.FIPS140Mode.NON_FIPS140_MODE;
    }

    /**
     * Whether this is an evaluation toolkit, as the manifest's
     * Implementation-Title says.
     */
    public static boolean isEvaluation() {
        String title = com.rsa.jsse.engine.util.VersionInfo.getImplementationTitle();
        return title != null && title.indexOf("Evaluation") >= 0;
    }
}

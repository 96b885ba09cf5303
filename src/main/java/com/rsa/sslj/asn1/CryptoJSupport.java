package com.rsa.sslj.asn1;

/**
 * Probes for the Crypto-J FIPS 140 interfaces.
 */
final class CryptoJSupport {

    private static final boolean AVAILABLE = probe();

    private CryptoJSupport() {
    }

    private static boolean probe() {
        try {
            return Class.forName("com.rsa.jsafe.crypto.FIPS140Context") != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether Crypto-J's FIPS 140 context can be used.
     */
    static boolean isAvailable() {
        return AVAILABLE;
    }
}

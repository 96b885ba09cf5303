/*
 * Stand-in for the legacy JSAFE CryptoJ class of Crypto-J (the maker's other product): a non-FIPS
 * 140 context (mode 1, user role) and the JDK's SecureRandom as the default random.
 */
package com.rsa.jsafe;

public final class CryptoJ {

    private CryptoJ() {
    }

    public static FIPS140Context getFIPS140Context() {
        return new FIPS140Context(1, 0);
    }

    public static JSAFE_SecureRandom getDefaultRandom() {
        return new JSAFE_SecureRandom();
    }
}

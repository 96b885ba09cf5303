/*
 * Stand-in for Crypto-J's CryptoJ class (the maker's other product). Its FIPS 140 context starts in
 * non-FIPS mode (1) with the user role (0), as a module that is not FIPS-validated reports.
 */
package com.rsa.jsafe.crypto;

import java.security.SecureRandom;

public final class CryptoJ {

    private static final FIPS140Context CONTEXT = new FIPS140Context(1, 0);

    private CryptoJ() {
    }

    public static FIPS140Context getFIPS140Context() {
        return CONTEXT;
    }

    public static SecureRandom getSeeder() {
        return new SecureRandom();
    }
}

/*
 * Stand-in for Crypto-J's PKCS11SessionParameterSpec (the maker's other product, not available here):
 * names a PKCS #11 library, token and pass phrase. No device can be had, so it only keeps the values.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11SessionParameterSpec implements AlgorithmParameterSpec {

    private final String libraryName;
    private final String tokenLabel;
    private final char[] passPhrase;

    public PKCS11SessionParameterSpec(String libraryName, String tokenLabel, char[] passPhrase) {
        this.libraryName = libraryName;
        this.tokenLabel = tokenLabel;
        this.passPhrase = passPhrase;
    }
}

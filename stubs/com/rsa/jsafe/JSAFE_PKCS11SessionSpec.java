/*
 * Stand-in for the legacy JSAFE PKCS #11 session spec of Crypto-J (the maker's other product; no
 * PKCS #11 device can be had here). It keeps the library, token label and pass phrase it is given.
 */
package com.rsa.jsafe;

public class JSAFE_PKCS11SessionSpec implements JSAFE_SessionSpec {

    private final String libraryName;
    private final String tokenLabel;
    private final byte[] passPhrase;

    public JSAFE_PKCS11SessionSpec(String libraryName, String tokenLabel, byte[] passPhrase) {
        this.libraryName = libraryName;
        this.tokenLabel = tokenLabel;
        this.passPhrase = passPhrase.clone();
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public byte[] getPassPhrase() {
        return passPhrase.clone();
    }
}

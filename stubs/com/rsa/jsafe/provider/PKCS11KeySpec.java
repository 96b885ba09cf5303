/*
 * Stand-in for Crypto-J's PKCS #11 key spec (the maker's other product): it keeps the two key data parts
 * of a key on a PKCS #11 device; no JDK key factory can use it, as PKCS #11 devices cannot be had here.
 */
package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

public class PKCS11KeySpec implements KeySpec {

    private final byte[] first;
    private final byte[] second;

    public PKCS11KeySpec(byte[] first, byte[] second) {
        this.first = first.clone();
        this.second = second.clone();
    }
}

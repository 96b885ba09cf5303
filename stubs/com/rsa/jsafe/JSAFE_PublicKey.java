/* Stand-in for the legacy JSAFE public key of Crypto-J (the maker's other product): a JDK PublicKey. */
package com.rsa.jsafe;

import java.security.PublicKey;

public class JSAFE_PublicKey {

    private final PublicKey key;

    public JSAFE_PublicKey(PublicKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }
}

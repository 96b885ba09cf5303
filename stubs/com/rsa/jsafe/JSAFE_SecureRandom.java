/*
 * Stand-in for the legacy JSAFE random of Crypto-J (the maker's other product): the JDK's default
 * SecureRandom, with JSAFE's seed(byte[]).
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

public class JSAFE_SecureRandom extends SecureRandom {

    private static final long serialVersionUID = 1L;

    public void seed(byte[] seed) {
        setSeed(seed);
    }
}

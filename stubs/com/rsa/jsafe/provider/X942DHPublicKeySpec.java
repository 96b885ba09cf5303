/*
 * Stand-in for Crypto-J's X942DHPublicKeySpec (the maker's other product, not available here):
 * a Diffie-Hellman public value y with X9.42 parameters p, g, q.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

public class X942DHPublicKeySpec extends DHPublicKeySpec {

    private final BigInteger q;

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q) {
        super(y, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}

/*
 * Stand-in for Crypto-J's X942DHParameterSpec (the maker's other product, not available here):
 * Diffie-Hellman domain parameters p, g with the prime order q of the subgroup g generates (ANSI X9.42).
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

public class X942DHParameterSpec extends DHParameterSpec {

    private final BigInteger q;

    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        super(p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}

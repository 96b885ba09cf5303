/*
 * Stand-in for Crypto-J's Assurance checks (the maker's other product, not available here):
 * validation of a peer's X9.42 Diffie-Hellman public value.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;

public final class Assurance {

    private Assurance() {
    }

    /**
     * Checks that 2 <= y < p and that y lies in the subgroup of order q (y^q mod p == 1).
     *
     * @throws InvalidKeyException if the public value fails a check
     */
    public static void isValidPublicKey(DHPublicKey key) throws InvalidKeyException {
        BigInteger y = key.getY();
        BigInteger p = key.getParams().getP();
        BigInteger q = ((X942DHParameterSpec) key.getParams()).getQ();
        if (y.compareTo(BigInteger.valueOf(2)) < 0 || y.compareTo(p) >= 0
                || !y.modPow(q, p).equals(BigInteger.ONE)) {
            throw new InvalidKeyException("DH public value is not in the X9.42 subgroup");
        }
    }
}

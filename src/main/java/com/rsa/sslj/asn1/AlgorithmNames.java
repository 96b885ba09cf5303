package com.rsa.sslj.asn1;

/**
 * Maps the key algorithm names that providers report to the names used by the
 * key managers and the handshake ("DiffieHellman", "EC", "RSA", "DSA").
 * Other names (signature algorithms) are returned unchanged.
 */
final class AlgorithmNames {

    private AlgorithmNames() {
    }

    static String normalize(String name) {
        if (name.equals("DH") || name.equals("DiffieHellman")) {
            return "DiffieHellman";
        }
        if (name.equals("EC") || name.equals("ECDSA") || name.equals("ECDH")) {
            return "EC";
        }
        if (name.equals("RSA")) {
            return "RSA";
        }
        if (name.equals("DSA")) {
            return "DSA";
        }
        return name;
    }
}

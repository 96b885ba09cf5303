/*
 * Defines a closed set of key-exchange constants, each pairing a display name with one of five
 * KeyExchangeType groups. Because both constructors are private and only the static fields create
 * instances, callers can compare constants by identity. isFixedDh and isFixedEcdh use that
 * identity to single out the certificate-based variants within the DH and ECDH groups.
 */
package com.rsa.sslj.asn1;

/**
 * SSL key-exchange algorithm and its key exchange type.
 */
public final class CipherSuite2 {

    /**
     * Describes the key exchange type for a given key exchange algorithm.
     */
    public static final class KeyExchangeType {

        /** RSA key exchange. */
        public static final KeyExchangeType RSA = new KeyExchangeType("RSA");

        /** Diffie-Hellman with RSA or DSA-based parameters. */
        public static final KeyExchangeType DH = new KeyExchangeType("DiffieHellman");

        /** Elliptic Curve Diffie-Hellman. */
        public static final KeyExchangeType ECDH = new KeyExchangeType("ECDH");

        /** Pre-shared key. */
        public static final KeyExchangeType PSK = new KeyExchangeType("PSK");

        /** No key exchange. */
        public static final KeyExchangeType NULL_EXCHANGE = new KeyExchangeType("NULL");

        private String name;

        /**
         * Private, so the five constants below are the only instances, and == comparison against
         * them is reliable.
         */
        private KeyExchangeType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * DHE variants share the DH type with the fixed variants; only isFixedDh tells them apart.
     */
    public static final CipherSuite2 DHE_DSS = new CipherSuite2("DHE_DSS", KeyExchangeType.DH);

    public static final CipherSuite2 DHE_RSA = new CipherSuite2("DHE_RSA", KeyExchangeType.DH);

    /**
     * The display name differs from the field name, so DH_DSS.toString() gives
     * "DiffieHellman_DSA".
     */
    public static final CipherSuite2 DH_DSS = new CipherSuite2("DiffieHellman_DSA",
                                                                          KeyExchangeType.DH);

    public static final CipherSuite2 DH_RSA = new CipherSuite2("DiffieHellman_RSA",
                                                                          KeyExchangeType.DH);

    public static final CipherSuite2 DH_ANON = new CipherSuite2("DH_anon", KeyExchangeType.DH);

    public static final CipherSuite2 RSA = new CipherSuite2("RSA", KeyExchangeType.RSA);

    public static final CipherSuite2 ECDH_ECDSA = new CipherSuite2("ECDH_ECDSA", KeyExchangeType.ECDH);

    public static final CipherSuite2 ECDHE_ECDSA = new CipherSuite2("ECDHE_ECDSA", KeyExchangeType.ECDH);

    public static final CipherSuite2 ECDH_RSA = new CipherSuite2("ECDH_RSA", KeyExchangeType.ECDH);

    public static final CipherSuite2 ECDHE_RSA = new CipherSuite2("ECDHE_RSA", KeyExchangeType.ECDH);

    /**
     * Anonymous ECDH falls in the ECDH group but is not fixed, so isFixedEcdh returns false for
     * it.
     */
    public static final CipherSuite2 ECDH_ANON = new CipherSuite2("ECDH_anon", KeyExchangeType.ECDH);

    public static final CipherSuite2 PSK = new CipherSuite2("PSK", KeyExchangeType.PSK);

    public static final CipherSuite2 NULL = new CipherSuite2("NULL", KeyExchangeType.NULL_EXCHANGE);

    private String name;

    private KeyExchangeType keyExchange;

    private CipherSuite2(String name, KeyExchangeType keyExchange) {
        this.name = name;
        this.keyExchange = keyExchange;
    }

    public KeyExchangeType getType() {
        return keyExchange;
    }

    public String toString() {
        return name;
    }

    /**
     * Identity check: true only for DH_RSA and DH_DSS, false for DHE_RSA even though its type is
     * also DH.
     */
    public boolean isFixedDh() {
        return this == DH_RSA || this == DH_DSS;
    }

    /**
     * True only for ECDH_RSA and ECDH_ECDSA; the ECDHE variants and ECDH_ANON give false.
     */
    public boolean isFixedEcdh() {
        return this == ECDH_RSA || this == ECDH_ECDSA;
    }

}

package com.rsa.sslj.asn1;

/**
 * SSL key-exchange algorithm and its key exchange type.
 */
public final class KeyExchangeAlgorithm {

    /**
     * Describes the key exchange type for a given key exchange algorithm.
     */
    public static final class KeyExchangeType {

        /** RSA key exchange. */
        public static final KeyExchangeType RSA = new KeyExchangeType("RSA");

        /** Diffie-Hellman with RSA or DSA-based parameters. */
        public static final KeyExchangeType DIFFIE_HELLMAN = new KeyExchangeType("DiffieHellman");

        /** Elliptic Curve Diffie-Hellman. */
        public static final KeyExchangeType ECDH = new KeyExchangeType("ECDH");

        /** Pre-shared key. */
        public static final KeyExchangeType PSK = new KeyExchangeType("PSK");

        /** No key exchange. */
        public static final KeyExchangeType NULL_EXCHANGE = new KeyExchangeType("NULL");

        private String name;

        private KeyExchangeType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public static final KeyExchangeAlgorithm DHE_DSS = new KeyExchangeAlgorithm("DHE_DSS", KeyExchangeType.DIFFIE_HELLMAN);

    public static final KeyExchangeAlgorithm DHE_RSA = new KeyExchangeAlgorithm("DHE_RSA", KeyExchangeType.DIFFIE_HELLMAN);

    public static final KeyExchangeAlgorithm DIFFIE_HELLMAN_DSA = new KeyExchangeAlgorithm("DiffieHellman_DSA",
                                                                          KeyExchangeType.DIFFIE_HELLMAN);

    public static final KeyExchangeAlgorithm DIFFIE_HELLMAN_RSA = new KeyExchangeAlgorithm("DiffieHellman_RSA",
                                                                          KeyExchangeType.DIFFIE_HELLMAN);

    public static final KeyExchangeAlgorithm DH_ANON = new KeyExchangeAlgorithm("DH_anon", KeyExchangeType.DIFFIE_HELLMAN);

    public static final KeyExchangeAlgorithm RSA = new KeyExchangeAlgorithm("RSA", KeyExchangeType.RSA);

    public static final KeyExchangeAlgorithm ECDH_ECDSA = new KeyExchangeAlgorithm("ECDH_ECDSA", KeyExchangeType.ECDH);

    public static final KeyExchangeAlgorithm ECDHE_ECDSA = new KeyExchangeAlgorithm("ECDHE_ECDSA", KeyExchangeType.ECDH);

    public static final KeyExchangeAlgorithm ECDH_RSA = new KeyExchangeAlgorithm("ECDH_RSA", KeyExchangeType.ECDH);

    public static final KeyExchangeAlgorithm ECDHE_RSA = new KeyExchangeAlgorithm("ECDHE_RSA", KeyExchangeType.ECDH);

    public static final KeyExchangeAlgorithm ECDH_ANON = new KeyExchangeAlgorithm("ECDH_anon", KeyExchangeType.ECDH);

    public static final KeyExchangeAlgorithm PSK = new KeyExchangeAlgorithm("PSK", KeyExchangeType.PSK);

    public static final KeyExchangeAlgorithm NULL_SUITE = new KeyExchangeAlgorithm("NULL", KeyExchangeType.NULL_EXCHANGE);

    private String name;

    private KeyExchangeType keyExchange;

    private KeyExchangeAlgorithm(String name, KeyExchangeType keyExchange) {
        this.name = name;
        this.keyExchange = keyExchange;
    }

    public KeyExchangeType getKeyExchange() {
        return keyExchange;
    }

    public String toString() {
        return name;
    }

    public boolean isDiffieHellman() {
        return this == DIFFIE_HELLMAN_RSA || this == DIFFIE_HELLMAN_DSA;
    }

    public boolean isEcdhFixed() {
        return this == ECDH_RSA || this == ECDH_ECDSA;
    }

}

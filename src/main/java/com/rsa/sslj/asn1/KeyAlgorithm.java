/*
 * Defines a fixed set of key-algorithm constants, each pairing a one-byte id and display name with
 * a key algorithm and a signature algorithm name. Each constructor call registers its instance in
 * the shared BY_ID map, so fromId and fromIds can turn ids read as bytes back into constants. The
 * static fields must be initialized in declaration order, with BY_ID first.
 */
package com.rsa.sslj.asn1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyAlgorithm
{

    private byte keyId;
    private String keyAlgorithm;
    private String signatureAlgorithm;
    private String name;

    /**
     * This map must be declared and created before the constants below, because each constructor
     * writes to it. If it were moved after them, static initialization would fail.
     */
    private static final Map BY_ID = new HashMap(10);

    static final KeyAlgorithm RSA = new KeyAlgorithm(1, "RSA", "RSA", "RSA");

    static final KeyAlgorithm DSA = new KeyAlgorithm(2, "DSA", "DSA", "DSA");

    static final KeyAlgorithm DIFFIE_HELLMAN_RSA = new KeyAlgorithm(3, "DiffieHellman_RSA", "DiffieHellman", "RSA");

    static final KeyAlgorithm DIFFIE_HELLMAN_DSA = new KeyAlgorithm(4, "DiffieHellman_DSA", "DiffieHellman", "DSA");

    static final KeyAlgorithm ECDSA = new KeyAlgorithm(64, "ECDSA", "ECDSA", "ECDSA");

    static final KeyAlgorithm ECDH_RSA = new KeyAlgorithm(65, "ECDH_RSA", "ECDH", "RSA");
    
    static final KeyAlgorithm ECDH_ECDSA = new KeyAlgorithm(66, "ECDH_ECDSA", "ECDH", "ECDSA");

    /**
     * Lists every id once, in this order rather than declaration order: ECDSA, RSA, DSA,
     * ECDH_ECDSA, ECDH_RSA, DiffieHellman_RSA, DiffieHellman_DSA.
     */
    static final byte[] ALL_IDS = new byte[] {ECDSA.getId(), RSA.getId(), DSA.getId(), ECDH_ECDSA.getId(), ECDH_RSA.getId(),DIFFIE_HELLMAN_RSA.getId(),DIFFIE_HELLMAN_DSA.getId()};

    private KeyAlgorithm(final int algorithmCode, final String name, final String keyAlgorithm, final String signatureAlgorithm) {
        // The int code is narrowed to a byte. The codes used here (1 to 4 and 64 to 66) fit
        // without change.
        this.keyId = (byte) algorithmCode;
        this.name = name;
        this.keyAlgorithm = keyAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        // A later constant with the same id would replace the earlier entry in the map.
        BY_ID.put(new Byte(this.keyId), this);
    }


    String getName() {
        return this.name;
    }

    byte getId() {
        return this.keyId;
    }

    String getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    String getKeyAlgorithm() {
        return this.keyAlgorithm;
    }


    /**
     * A null array yields null. Ids with no constant are skipped, so {1, 5, 64} gives [RSA, ECDSA]
     * and an all-unknown array gives an empty array.
     */
    static KeyAlgorithm[] fromIds(final byte[] byteAlgos) {
        if (byteAlgos == null) {
            return null;
        }
        final List list = new ArrayList();
        for (int i = 0; i < byteAlgos.length; i++) {
            final KeyAlgorithm key = fromId(byteAlgos[i]);
            if (key != null) {
                list.add(key);
            }
        }
        return (KeyAlgorithm[]) list.toArray(new KeyAlgorithm[0]);
    }

    /**
     * Returns the {@code KeyAlgorithm} matching the supplied {@code code}, or
     * {@code null} if no algorithm has that code.
     *
     * @param code
     *            the algorithm code
     * @return the {@code KeyAlgorithm} that matches the supplied
     *         {@code code}
     */
    public static KeyAlgorithm fromId(final byte code) {
        return (KeyAlgorithm) BY_ID.get(new Byte(code));
    }

    public String toString() {
        return this.name;
    }

    public static String[] keyAlgorithmNames(final KeyAlgorithm[] keyAlgorithms) {
        List list = new ArrayList();
        if (keyAlgorithms != null) {
            for (int i = 0; i < keyAlgorithms.length; i++) {
                // Takes the key algorithm name, not the display name, so DIFFIE_HELLMAN_RSA
                // contributes "DiffieHellman". A null array yields an empty result.
                list.add(keyAlgorithms[i].keyAlgorithm);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

}

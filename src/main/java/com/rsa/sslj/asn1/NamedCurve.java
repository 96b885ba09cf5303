/*
 * Builds a fixed registry of elliptic curves. Each curve pairs a two-byte TLS curve code with
 * domain parameters obtained from the platform's "EC" AlgorithmParameters by the curve's standard
 * name. Each constant's constructor appends itself to a shared list during static initialisation,
 * so the list holds the curves in declaration order and is exposed read-only. The lookups
 * fromCode, fromParams and fromPublicKey scan that list and return the first match or null.
 */
package com.rsa.sslj.asn1;

import java.security.AlgorithmParameters;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An elliptic curve named by its TLS code (RFC 4492), with the curve's domain parameters.
 */
public final class NamedCurve extends ECParameterSpec {

    /**
     * Must be initialised before the constants below, because each constructor adds to it;
     * declared after them it would still be null and the first constructor would throw.
     */
    private static final List<NamedCurve> CURVES = new ArrayList<NamedCurve>();

    public static final NamedCurve SECP521R1 = new NamedCurve(HandshakeType.VALUE_25, "secp521r1");
    public static final NamedCurve SECT571K1 = new NamedCurve(HandshakeType.VALUE_13, "sect571k1");
    public static final NamedCurve SECT571R1 = new NamedCurve(HandshakeType.VALUE_14, "sect571r1");
    public static final NamedCurve SECP384R1 = new NamedCurve(HandshakeType.VALUE_24, "secp384r1");
    public static final NamedCurve SECT409K1 = new NamedCurve(HandshakeType.VALUE_11, "sect409k1");
    public static final NamedCurve SECT409R1 = new NamedCurve(HandshakeType.VALUE_12, "sect409r1");
    public static final NamedCurve SECP256R1 = new NamedCurve(HandshakeType.VALUE_23, "secp256r1");
    public static final NamedCurve SECT283K1 = new NamedCurve(HandshakeType.VALUE_9, "sect283k1");
    public static final NamedCurve SECT283R1 = new NamedCurve(HandshakeType.VALUE_10, "sect283r1");
    public static final NamedCurve SECP224R1 = new NamedCurve(HandshakeType.VALUE_21, "secp224r1");
    public static final NamedCurve SECT233K1 = new NamedCurve(HandshakeType.VALUE_6, "sect233k1");
    public static final NamedCurve SECT233R1 = new NamedCurve(HandshakeType.VALUE_7, "sect233r1");
    public static final NamedCurve SECP192R1 = new NamedCurve(HandshakeType.VALUE_19, "secp192r1");
    public static final NamedCurve SECT163K1 = new NamedCurve(HandshakeType.VALUE_1, "sect163k1");
    public static final NamedCurve SECT163R2 = new NamedCurve(HandshakeType.VALUE_3, "sect163r2");

    public static final NamedCurve P256 = SECP256R1;
    public static final NamedCurve P384 = SECP384R1;

    /** All curves, in the order of the curve id table. */
    public static final List<NamedCurve> ALL_CURVES = Collections.unmodifiableList(CURVES);

    private final int code;
    private final String name;

    private NamedCurve(HandshakeType id, String name) {
        // The parameters are resolved by name before the superclass constructor runs. An unknown
        // name throws IllegalStateException, which during static initialisation makes the whole
        // class fail to load.
        this(id.getValue(), name, lookup(name));
    }

    private NamedCurve(int code, String name, ECParameterSpec spec) {
        super(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor());
        this.code = code;
        this.name = name;
        CURVES.add(this);
    }

    private static ECParameterSpec lookup(String name) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unknown curve " + name, e);
        }
    }

    /** The curve with this TLS code, or null. */
    public static NamedCurve fromCode(int code) {
        // Linear scan over the registry; if two curves shared a code, the one declared earlier
        // would win.
        for (NamedCurve c : CURVES) {
            if (c.code == code) {
                return c;
            }
        }
        return null;
    }

    /** The curve of these domain parameters, or null. */
    public static NamedCurve fromParams(ECParameterSpec spec) {
        if (spec == null) {
            return null;
        }
        for (NamedCurve c : CURVES) {
            // Two parameter sets count as the same curve when curve and order are equal; generator
            // and cofactor are not compared.
            if (c.getCurve().equals(spec.getCurve()) && c.getOrder().equals(spec.getOrder())) {
                return c;
            }
        }
        return null;
    }

    /** The curve of an EC public key, or null for other keys. */
    public static NamedCurve fromPublicKey(PublicKey key) {
        return key instanceof ECPublicKey ? fromParams(((ECPublicKey) key).getParams()) : null;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The two-byte wire form of the curve id. */
    public byte[] getEncoded() {
        // Big-endian: for code 300 the result is {1, 44}, since 300 >> 8 = 1 and the low byte is
        // 300 & 0xFF = 44; any bits above the low 16 are dropped.
        return new byte[] {(byte) (code >> 8), (byte) code};
    }

    @Override
    public String toString() {
        return name;
    }
}

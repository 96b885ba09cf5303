/*
 * Wraps each of a fixed set of numeric codes in a shared constant. The constructor is private and
 * the class is final, so these 15 instances are the only ones, and callers can compare them by
 * reference or read the number back through getValue.
 */
package com.rsa.sslj.asn1;

/**
 * A fixed set of numeric codes, each wrapped in a constant.
 */
public final class HandshakeType {

    private final int value;

    /**
     * Private, so no code outside this class can add codes beyond the constants declared below.
     */
    private HandshakeType(int value) {
        this.value = value;
    }

    /** Returns the numeric code of this constant. */
    public int getValue() {
        return value;
    }

    /**
     * The constants are declared in no numeric order, and each one holds a distinct code.
     */
    public static final HandshakeType VALUE_25                  = new HandshakeType(25);

    public static final HandshakeType VALUE_13                  = new HandshakeType(13);

    public static final HandshakeType VALUE_14                  = new HandshakeType(14);

    public static final HandshakeType VALUE_24                  = new HandshakeType(24);

    public static final HandshakeType VALUE_11                  = new HandshakeType(11);

    public static final HandshakeType VALUE_12                  = new HandshakeType(12);

    public static final HandshakeType VALUE_23                  = new HandshakeType(23);

    public static final HandshakeType VALUE_9                   = new HandshakeType(9);

    public static final HandshakeType VALUE_10                  = new HandshakeType(10);

    public static final HandshakeType VALUE_21                  = new HandshakeType(21);

    public static final HandshakeType VALUE_6                   = new HandshakeType(6);

    public static final HandshakeType VALUE_7                   = new HandshakeType(7);

    public static final HandshakeType VALUE_19                  = new HandshakeType(19);

    public static final HandshakeType VALUE_1           = new HandshakeType(1);

    public static final HandshakeType VALUE_3                   = new HandshakeType(3);

}

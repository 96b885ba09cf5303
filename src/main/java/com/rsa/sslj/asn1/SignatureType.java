package com.rsa.sslj.asn1;

/**
 * This class is used to represent the different signature types used in the SSL
 * protocols.
 */
public final class SignatureType
{

    /**
     * Single-byte code per type, ranging from 0 to 3 across the defined constants.
     */
    private byte typeCode;

    private String name;

    public byte getTypeCode()
    {
        return typeCode;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Private, so the four constants below are the only instances, and they can be compared with
     * ==.
     */
    private SignatureType(byte typeCode, String name)
    {
        this.typeCode = (byte) typeCode;
        this.name = name;
    }

    /**
     * Indicates anonymous signature type
     */
    public static final SignatureType ANONYMOUS = new SignatureType(
            (byte) 0, "ANON");

    /**
     * Indicates RSA signature type
     */
    public static final SignatureType RSA = new SignatureType(
            (byte) 1, "RSA");

    /**
     * Indicates DSA signature type
     */
    public static final SignatureType DSA = new SignatureType(
            (byte) 2, "DSA");

    /**
     * Indicates ECDSA signature type
     */
    public static final SignatureType ECDSA = new SignatureType(
            (byte) 3, "ECDSA");

}

/*
 * Stand-in for the container base of the maker's com.rsa.asn1 library (not available here): one
 * expected element of a BER encoding, filled in by ASN1.berDecode with where its contents lie.
 */
package com.rsa.asn1;

public abstract class ASN1Container {

    /** Offset of the contents in the decoded array. */
    public int dataOffset;

    /** Length of the contents. */
    public int dataLen;

    /** The tag the element must have, or -1 for any tag. */
    abstract int expectedTag();
}

/*
 * Holds an OBJECT IDENTIFIER as its read-only encoded content bytes and converts between that form
 * and the list of arcs. The string and int constructors lead to the long constructor, which merges
 * the first two arcs into one sub-identifier and passes the encoded bytes to the package-private
 * constructor. Reading reverses the merge, and equality and hashing compare the encoded bytes.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Value of an OBJECT IDENTIFIER.  The content is encoded like a
 * RELATIVE-OID whose first sub-identifier joins the first two arcs
 * (40 * first + second).
 */
public final class ObjectIdentifierValue extends Asn1Value {

    private final ByteBuffer encoded;

    public ObjectIdentifierValue(ObjectIdentifierType type, String oid) {
        this(type, new RelativeOidElement(oid).getSubIdentifiers());
    }

    public ObjectIdentifierValue(ObjectIdentifierType type, int[] arcs) {
        this(type, BytesUtil.toLongArray(arcs));
    }

    public ObjectIdentifierValue(ObjectIdentifierType type, long[] arcs) {
        this(type, ByteBuffer.wrap(new RelativeOidElement(joinFirstArcs(arcs)).getEncoded()).asReadOnlyBuffer());
    }

    ObjectIdentifierValue(ObjectIdentifierType type, ByteBuffer encoded) {
        super(type, encoded.remaining(), true);
        this.encoded = encoded;
    }

    @Override
    Asn1Value retag(AsnType newType) {
        return new ObjectIdentifierValue((ObjectIdentifierType) newType, encoded);
    }

    @Override
    void writeValue(TlvWriter w) {
        writeDerContent(w);
    }

    @Override
    void writeDerContent(TlvWriter w) {
        // duplicate() keeps the shared buffer's position fixed, which equals and hashCode depend
        // on.
        w.primitive(type.getImplicitTag(), encoded.duplicate());
    }

    /**
     * Returns the arcs of the OBJECT IDENTIFIER.
     */
    public long[] getSubIdentifiers() {
        // Splits the merged first sub-identifier back into two arcs, the first capped at 2. For
        // example, 42 gives 1 and 2, while 1079 gives 2 and 999, because 1079 / 40 = 26 is capped
        // to 2 and 1079 - 80 = 999.
        long[] ids = new RelativeOidElement(RelativeOidType.INSTANCE, encoded.duplicate()).getSubIdentifiers();
        long[] arcs = new long[ids.length + 1];
        arcs[0] = Math.min(ids[0] / 40, 2);
        arcs[1] = ids[0] - 40 * arcs[0];
        System.arraycopy(ids, 1, arcs, 2, ids.length - 1);
        return arcs;
    }

    private static long[] joinFirstArcs(long[] arcs) {
        if (arcs.length < 2) {
            throw new CodecException("An OBJECT IDENTIFIER needs at least two arcs.");
        }
        long[] ids = new long[arcs.length - 1];
        System.arraycopy(arcs, 1, ids, 0, ids.length);
        // For arcs 1.2.840 this yields {42, 840}: the tail is copied from index 1 and its first
        // entry gains 40 * 1.
        ids[0] += 40 * arcs[0];
        return ids;
    }

    @Override
    public int hashCode() {
        return encoded.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifierValue && encoded.equals(((ObjectIdentifierValue) o).encoded);
    }

    @Override
    public String toString() {
        return RelativeOidElement.toDotted(getSubIdentifiers());
    }
}

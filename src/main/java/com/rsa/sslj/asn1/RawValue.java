/*
 * Holds the content octets of an element of any tag unchanged, together with a constructed flag.
 * Constructors that take a universal tag derive an AnyType from AnyType.ANY. Byte arrays are
 * cloned before wrapping, while a passed ByteBuffer is sliced into a read-only view. BER and DER
 * output both write the same stored octets as pre-encoded content, and retagging is allowed only
 * when the implicit tag stays the same.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Value whose content is kept as raw bytes; its implicit tag cannot be changed.
 */
public final class RawValue extends Asn1Value {

    private final ByteBuffer contentBuffer;
    private final boolean constructed;
    
    public RawValue(int universalTag, boolean constructed, byte[] bytes, int off, int len) {
        this((AnyType) AnyType.ANY.withImplicitTag(universalTag), constructed, bytes, off, len);
    }
    
    public RawValue(int universalTag, boolean constructed, byte[] bytes) {
        this((AnyType) AnyType.ANY.withImplicitTag(universalTag), constructed, bytes);
    }
    
    public RawValue(int universalTag, boolean constructed, ByteBuffer contentBuffer) {
        this((AnyType) AnyType.ANY.withImplicitTag(universalTag), constructed, contentBuffer);
    }
    
    public RawValue(AnyType type, boolean constructed, byte[] bytes, int off, int len) {
        // wrap sets position off and limit off+len on the clone, so the slice taken below keeps
        // exactly len octets; for example, off 2 and len 3 keep octets 2 to 4.
        this(type, constructed, ByteBuffer.wrap((byte[]) bytes.clone(), off, len));
    }
    
    public RawValue(AnyType type, boolean constructed, byte[] bytes) {
        this(type, constructed, ByteBuffer.wrap((byte[]) bytes.clone()));
    }
    
    public RawValue(AnyType type, boolean constructed, ByteBuffer contentBuffer) {
        // The length is taken before slicing, from the caller's position to its limit.
        super(type, contentBuffer.remaining(), false);
        // A buffer passed straight in is not copied: the view shares its octets, starting at the
        // caller's position.
        this.contentBuffer = contentBuffer.slice().asReadOnlyBuffer();
        this.constructed = constructed;
    }
    
    @Override
    Asn1Value retag(AsnType type) {
        // Only the outer tag or field name may differ; the implicit tag stays the same.
        if (type.getImplicitTag() != this.type.getImplicitTag()) {
            throw new CodecException("The implicit tag of an AnyValue cannot be changed.");
        }
        return new RawValue((AnyType) type, constructed, contentBuffer);
    }
    
    @Override
    void writeValue(TlvWriter tlvWriter) {
        // A duplicate keeps contentBuffer's position unchanged, so the value can be written
        // repeatedly.
        tlvWriter.preEncoded(contentBuffer.duplicate());
    }

    @Override
    void writeBerContent(TlvWriter tlvWriter) {
        // Stored octets are written as they are, with no re-encoding for BER.
        writeValue(tlvWriter);
    }

    @Override
    void writeDerContent(TlvWriter tlvWriter) {
        writeValue(tlvWriter);
    }
    
    public boolean isConstructed() {
        return constructed;
    }

    public byte[] getBytes() {
        ByteBuffer bytes = contentBuffer.duplicate();
        // Returns a new array each time, so callers cannot change the stored content.
        byte[] copy = new byte[bytes.remaining()];
        bytes.get(copy);
        return copy;
    }
    
    public ByteBuffer getContentBuffer() {
        return contentBuffer.duplicate();
    }
    
    @Override
    public int hashCode() {
        // Hash and equality use only the content octets; the tag and the constructed flag are
        // ignored.
        return contentBuffer.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof RawValue)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        RawValue other = (RawValue) o;
        return contentBuffer.equals(other.contentBuffer);
    }

    @Override
    public String toString() {
        return BytesUtil.toAbbreviatedHex(getBytes());
    }

}

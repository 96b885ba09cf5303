package com.rsa.sslj.asn1;

/**
 * This is the base class for all ASN.1 values.
 */
public abstract class Asn1Value {

    /**
     * The type that defines the encoding of this value.
     */
    final AsnType type;
    
    /**
     * The raw tag without tag encoding applied.
     */
    final long rawTag;
    
    /**
     * The inner tag, if any.  A value of -1 means there is no inner
     * tag.
     */
    private final long encodedTag;
    
    /**
     * The outer tag, if any.  A value of -1 means there is no outer
     * tag.
     */
    private final long outerTag;
    
    Asn1Value(AsnType type, long rawTag, boolean encodeTag) {
        if (type == null) {
            throw new IllegalArgumentException("type parameter is null.");
        }
        if (type.getImplicitTag() == -1) {
            throw new CodecException(
                "Cannot construct a value for a type without an " +
                "implicit tag defined.");
        }
        
        this.type = type;
        this.rawTag = rawTag;
        
        if (rawTag == -1) {
            encodedTag = -1;
            outerTag = -1;
        }
        else {
            /* The tag is only encoded when requested by the caller. */
            if (encodeTag) {
                encodedTag = LengthUtils.encodeTag(this.type.getImplicitTag(), rawTag);
            } else {
                encodedTag = rawTag;
            }
            
            if (type.hasExplicitTag()) {
                outerTag =
                    LengthUtils.encodeTag(this.type.getExplicitTag(), encodedTag);
            } else {
                outerTag = encodedTag;
            }
        }
    }

    /**
     * Returns an indication of whether this value is tagged.
     * @return <code>true</code> if this value has a tag,
     * <code>false</code> otherwise.
     */
    public boolean hasTag() {
        return true;
    }
    
    /**
     * Returns the AsnType object which defines this value's content.
     *
     * @return the AsnType instance.
     */
    public final AsnType getType() {
        return type;
    }
    
    /**
     * If this value is a container type, returns the number of
     * elements in the container.  If it is not a container type,
     * an exception is thrown.
     *
     * @return The number of elements in this container.
     */
    public int countElements() {
        throw new CodecException("Value is not of a container type.");
    }

    /**
     * If this value is a container type, returns the specified
     * element.  Value types that are not containers throw an
     * exception.
     *
     * @param i The index of the element to retrieve from the
     * container.
     *
     * @return The specific element.
     */
    public Asn1Value getElement(int i) {
        throw new CodecException("Value is not of a container type.");
    }
    
    /**
     * Returns the contained element at the given sequence index.
     * Values that are not a SEQUENCE or SET throw an exception.
     *
     * @param idx the index of the element.
     *
     * @return the value as a subclass of Asn1Value.
     */
    public Asn1Value getSequenceElement(int idx) {
        throw new CodecException("Value is not a SEQUENCE or SET.");
    }
    
    /**
     * Returns the contained element with the specified name.
     * Values that are not a SEQUENCE or SET throw an exception.
     *
     * @param name the name of the element to retrieve.
     *
     * @return the element as a subclass of Asn1Value.
     */
    public Asn1Value getNamedElement(String name) {
        throw new CodecException("Value is not a SEQUENCE or SET.");
    }
    
    /**
     * Returns this value retagged with the element type found at
     * the specified index of this value's type.
     *
     * @param idx the index to get.
     *
     * @return the value as a subclass of Asn1Value.
     */
    public final Asn1Value getElementForIndex(int idx) {
        return retag(type.getComponentType(idx));
    }
    
    /**
     * Returns this value retagged with the optional element type
     * found at the specified index of this value's type.
     *
     * @param idx The index of the optional component to be accessed.
     *
     * @return The element tagged appropriately.
     */
    public Asn1Value getOptionalElement(int idx) {
        return retag(type.getComponentType(idx));
    }
    
    /**
     * Creates a copy of this value that uses the given type.
     *
     * @param type the type of the new value.
     * @return the new value.
     */
    abstract Asn1Value retag(AsnType type);

    /**
     * Returns this value with the given explicit tag.
     *
     * @param tag the explicit tag.
     * @return the retagged value.
     */
    public Asn1Value withTag(int tag) {
        return retag(type.withExplicitTag(tag));
    }

    /**
     * Writes the BER form of the value to the stream.
     */
    public final void writeBer(TlvWriter dos) {
        if (type.hasExplicitTag()) {
            /* Write the full tag. */
            dos.beginConstructed(type.getExplicitTag(), encodedTag);

            /* Write the body of the element. */
            writeValue(dos);
            
            /* Done. */
            dos.endConstructed();
        }
        else {
            writeValue(dos);
        }
    }
    
    /**
     * Writes the indefinite-length BER form of the value to the stream.
     */
    public final void writeIndefinite(TlvWriter dos) {
        if (type.hasExplicitTag()) {
            /* Write the full tag. */
            dos.beginConstructed(type.getExplicitTag(), -1);

            /* Write the body of the element. */
            writeBerContent(dos);
            
            /* Done. */
            dos.endConstructed();
        }
        else {
            writeBerContent(dos);
        }
    }

    /**
     * Writes the DER form of the value to the stream.
     */
    public final void writeDer(TlvWriter dos) {
        if (!isDerEncodable()) {
            throw new CodecException("Cannot DER encode value.");
        }

        if (type.hasExplicitTag()) {
            /* Write the full tag. */
            dos.beginConstructed(type.getExplicitTag(), encodedTag);
    
            /* Write the body of the element. */
            writeDerContent(dos);
            
            /* Done. */
            dos.endConstructed();
        }
        else {
            writeDerContent(dos);
        }
    }
    
    public final boolean isDerEncodable() {
        return rawTag != -1;
    }

    abstract void writeValue(TlvWriter dos);

    void writeBerContent(TlvWriter dos) {
        writeDerContent(dos);
    }
    
    abstract void writeDerContent(TlvWriter dos);
    
    /**
     * Returns the overall tag that is used to identify this value in
     * the underlying data stream.
     *
     * @return The overall tag, or -1 if this value has no tag.
     */
    public final long getOuterTag() {
        return outerTag;
    }
    
    /**
     * Returns the hash code for this value.
     */
    public abstract int hashCode();
    
    /**
     * Compares this value with the supplied value for equality.
     *
     * @param obj the object to compare with.
     *
     * @return <code>true</code> if this value is the same as
     * the supplied value.
     */
    public abstract boolean equals(Object obj);
    
    /**
     * Returns a description of the value.
     *
     * @return the description of the value.
     */
    public String describe() {
        return this.toString();
    }
    
    /**
     * Returns the value converted to a String.
     *
     * @return the value as a String.
     */
    public abstract String toString();
}

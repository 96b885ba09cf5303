/*
 * Represents an ASN.1 CHOICE whose alternatives are Identifier entries, and routes decoding to one
 * alternative by the tag the decoder is positioned on. The constructor validates the alternatives
 * and builds two lookup maps, identifier to index and tag to index, which getIndexByIdentifier and
 * getIndexByTag consult; an untagged nested CHOICE contributes all of its own tags, each mapped to
 * the nested component's index. decode checks and unwraps an optional explicit tag, then
 * decodeContent picks the component type by tag and lets it decode. withTag refuses implicit tags,
 * and matchesType lets a CHOICE match any of its alternatives.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Models ASN.1 CHOICE type.
 * <p>
 * Instances of this class cannot be modified after construction.
 */
public final class ChoiceType extends AsnType {
    
    private final Identifier[] components;
    /**
     * Maps each component identifier String to its Integer position in components; the constructor
     * fills it and uses it to reject duplicate identifiers.
     */
    private final Map identifierIndex = new HashMap();
    /**
     * Maps Integer tags to the index of the component that handles them; a nested untagged CHOICE
     * puts several tags under one index, and a component whose tag is -1 and that is not a CHOICE
     * gets no entry, so getIndexByTag cannot reach it.
     */
    private final Map tagIndex = new HashMap();
    
    private ChoiceType(final int tagClass,
                       final String typeName,
                       final Identifier[] components) {
        super(tagClass, -1, -1, typeName);
        if (components == null) {
            throw new IllegalArgumentException("The componentTypes parameter is null.");
        }
        for (int k = 0; k < components.length; k++) {
            final Identifier newItem = components[k];
            if (newItem == null) {
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");
            }
            if (newItem.isTagged()) {
                throw new SslRuntimeException("CHOICE component is marked DEFAULT or OPTIONAL: " + newItem.getIdentifier());
            }
            final Integer index = Integer.valueOf(k);
            // put returns the earlier index, so a non-null result means the identifier is already
            // taken; identifiers a, b, a fail at k=2 with "(0, 2)" in the message.
            final Object oldItem = this.identifierIndex.put(newItem.getIdentifier(), index);
            if (oldItem != null) {
                throw new SslRuntimeException("Two component types have the same identifier: " + newItem.getIdentifier() + " (" +  oldItem + ", " + k + ")");
            }
            final AsnType componentType = newItem.getType();
            final int componentTag = componentType.getTag();
            if (componentTag != -1) {
                final Integer tag = Integer.valueOf(componentTag);
                if (this.tagIndex.containsKey(tag)) {
                    throw new SslRuntimeException("Two CHOICE components have the same tag: " + Asn1Codec.describeTag(componentTag));
                }
                this.tagIndex.put(tag, index);
            } else if (componentType instanceof ChoiceType) {
                for (final Iterator i = ((ChoiceType)componentType).tagIndex.keySet().iterator(); i.hasNext();) {
                    final Integer tag = (Integer)i.next();
                    if (this.tagIndex.containsKey(tag)) {
                        throw new SslRuntimeException("Two CHOICE components have the same tag (sub-CHOICE): " + Asn1Codec.describeTag(tag.intValue()));
                    }
                    this.tagIndex.put(tag, index);
                }
            }
        }
        // The array is cloned only after every check passes, so later changes to the caller's
        // array do not affect this type.
        this.components = (Identifier[])components.clone();
    }

    public ChoiceType(final Identifier[] components) {
        this(-1, null, components);
    }

    @Override
    public boolean isChoice() {
        return true;
    }

    @Override
    public int getComponentCount() {
        return this.components.length;
    }

    @Override
    public int getIndexByIdentifier(final String identifier) {
        final Integer index = (Integer)this.identifierIndex.get(identifier);
        if (index == null) {
            throw new SslRuntimeException("identifier not found: " + identifier);
        } else {
            return index.intValue();
        }
    }

    @Override
    public int getIndexByTag(final int tag) {
        // The int tag is boxed to an Integer, matching the key type the constructor stored.
        final Integer index = (Integer)this.tagIndex.get(tag);
        if (index == null) {
            throw new SslRuntimeException("tag not found: " + Asn1Codec.describeTag(tag));
        } else {
            return index.intValue();
        }
    }

    @Override
    public AsnType getComponentType(final int index) {
        if (index < 0 || index >= this.components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length +")");
        }
        return this.components[index].getType();
    }

    @Override
    public String getComponentIdentifier(final int k) {
        if (k < 0 || k >= this.components.length) {
            throw new SslRuntimeException("The index parameter is out of bounds: " + k + " (0<=index<" + this.components.length +")");
        }
        return this.components[k].getIdentifier();
    }

    public Identifier getComponent(final int index) {
        if (index < 0 || index >= this.components.length) {
            throw new SslRuntimeException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length +")");
        }
        return this.components[index];
    }
    
    @Override
    boolean matchesTag(final int tagNumber) {
        // An explicitly tagged CHOICE is recognised only by its own tag number, not by its
        // alternatives' tags.
        if (isTagged()) {
            return tagNumber == getTagNumber();
        }
        for (int index = 0; index < this.components.length; index++) {
            final AsnType componentType = this.components[index].getType();
            if (componentType.matchesTag(tagNumber)) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean matchesType(final AsnType theOther) {
        // First case: theOther is a CHOICE with the same identifiers, matching component types and
        // equal flags, all in the same order.
        if (super.matchesType(theOther)) {
            final ChoiceType that = (ChoiceType)theOther;
            if (that.components.length == this.components.length) {
                boolean fail = false;
                for (int index = 0; index < this.components.length; index++) {
                    final Identifier a = this.components[index];
                    final Identifier b = that.components[index];
                    if (!a.getIdentifier().equals(b.getIdentifier())       // same identifier
                            || !a.getType().matchesType(b.getType())       // same component type
                            || a.getFlags() != b.getFlags()) {             // same flags
                        fail = true;
                        break;
                    }
                }
                if (!fail) {
                    return true;                                           // completely identical CHOICE types
                }
            }
        }
        // Fallback: each alternative's type, wrapped in this CHOICE's explicit tag when it has
        // one, is tried in turn, so a CHOICE also matches the type of each of its alternatives.
        for (int index = 0; index < this.components.length; index++) {
            AsnType componentType = this.components[index].getType();
            if (isTagged()) {
                componentType = componentType.withExplicitTag(getTagNumber());
            }
            if (componentType.matchesType(theOther)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public Value decode(final Decoder decoder) throws IOException {
        // With an explicit tag, the outer element must carry that tag number and hold exactly one
        // inner element; an empty outer element, or content left over after decoding, is rejected
        // as invalid BER.
        if (isTagged()) {
            if (decoder.getTag() != getTagNumber()) {
                throw new SslRuntimeException("Unexpected explicit tag");
            }
            if (!decoder.hasMore()) {
                throw new SslRuntimeException("Invalid BER encoding");
            }
            // The decoded alternative is rewrapped with the explicit tag so the value keeps the
            // outer tag.
            final Value decodedValue = decodeContent(decoder).withExplicitTag(getTagNumber());
            if (decoder.hasMore()) {
                throw new SslRuntimeException("Invalid BER encoding");
            }
            return decodedValue;
        } else {
            return decodeContent(decoder);
        }
    }
    
    @Override
    Value decodeValue(final Decoder decoder) throws IOException{
        return decodeContent(decoder);
    }
    
    @Override
    Value decodeContent(final Decoder decoder) throws IOException{
        // Two lookups: the current tag selects the component index, then that component's type
        // decodes the element; an unknown tag throws from getIndexByTag.
        return getComponentType(getIndexByTag(decoder.getTag())).decode(decoder);
    }

    @Override
    AsnType withTag(final int tagClass, final int tagNumber, final String typeName) {
        // Only a change of tag class and name is allowed here; any tag number means an implicit
        // tag, which a CHOICE refuses.
        if (tagNumber != -1) {
            throw new SslRuntimeException("Attempt to apply an implicit tag to a ChoiceType.");
        }
        return new ChoiceType(tagClass, typeName, this.components);
    }
    
    @Override
    public int hashCode() {
        // Combines component hashes in order with base 3, so order matters: hashes 5 then 7 give
        // (0*3+5)*3+7 = 22, while 7 then 5 give 26.
        int componentCode = 0;
        for (int i = 0; i < this.components.length; i++) {
            componentCode = componentCode * 3 + this.components[i].hashCode();
        }
        return super.hashCode() + componentCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (super.equals(o) && o instanceof ChoiceType) {
            final ChoiceType that = (ChoiceType)o;
            if (this.components.length != that.components.length) {
                return false;
            }
            for (int i = 0; i < this.components.length; i++) {
                if (!this.components[i].equals(that.components[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String result = "CHOICE {";
        for (int i = 0; i < this.components.length; i++) {
            final Identifier component = this.components[i];
            final String name = component.getType().getName();
            final String typename = (name != null) ? name : component.getType().toString();
            if (i > 0) { 
                result += ',';
            }
            result += '\n' + component.getIdentifier() +'\t' + typename;
        }
        // Indents every line by one tab, including lines inside multi-line component type strings,
        // before closing; components x and y with type names T1 and T2 yield "CHOICE
        // {\n\tx\tT1,\n\ty\tT2\n}" after the prefix from super.toString().
        result = result.replaceAll("\n", "\n\t") + "\n}";
        return super.toString() + result;
    }
}

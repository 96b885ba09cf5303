/*
 * Models an ASN.1 CHOICE. The constructor checks each alternative and builds two lookup maps, one
 * from identifier to alternative index and one from tag to alternative index. An untagged nested
 * CHOICE adds all of its own tags, each mapped to the outer alternative that holds it. Decoding
 * uses the tag map to pick an alternative and hands the content to that alternative's type,
 * passing on the CHOICE's own explicit tag if it has one. A CHOICE counts as compatible with
 * another CHOICE of the same shape, or with any type that one of its alternatives is compatible
 * with.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ASN.1 CHOICE type; every alternative must have a distinct identifier and a distinct tag.
 */
public final class ChoiceType extends AsnType {

    /**
     * Holds a copy of the array made after validation, so later changes to the caller's array do
     * not affect this type; the elements themselves are shared.
     */
    private final TypedIdentifier[] components;
    private final Map identifierIndexes = new HashMap();
    /**
     * Keys are boxed tags and values are boxed alternative indexes. An untagged alternative that
     * is not a CHOICE adds no key, so it cannot be found by tag.
     */
    private final Map tagIndexes = new HashMap();

    private ChoiceType(int tag, String name, TypedIdentifier[] componentTypes) {
        // A CHOICE has no implicit or universal tag of its own; only an explicit tag can be
        // applied, through copyWith.
        super(tag, -1, -1, name);
        
        if (componentTypes == null) {
            throw new IllegalArgumentException("The componentTypes parameter is null.");
        }
        for (int i = 0; i < componentTypes.length; i++) {
            TypedIdentifier component = componentTypes[i];
            if (component == null) {
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");
            }
            // Alternatives may not carry flags, which the message names DEFAULT or OPTIONAL.
            if (component.hasFlags()) {
                throw new CodecException("CHOICE component is marked DEFAULT or OPTIONAL: "+component.getIdentifier());
            }
            
            // Update the component identifier index.
            Integer index = Integer.valueOf(i); // Boxed index
            // put returns the index already stored under that identifier, so a duplicate is found
            // in the same step that inserts it. The constructor then throws, so the overwritten
            // entry never matters.
            Object conflictingIndex = identifierIndexes.put(component.getIdentifier(), index);
            if (conflictingIndex != null) {
                throw new CodecException("Two component types have the same identifier: "+
                    component.getIdentifier()+" ("+conflictingIndex+", "+i+")");
            }
            
            // Update the tag index.
            AsnType type = component.getType();
            int typeTag = type.getTag();
            // Tagged alternative: for example, alternatives tagged 0 and 1 at indexes 0 and 1 give
            // the map {0→0, 1→1}.
            if (typeTag != -1) {
                Integer boxedTag = Integer.valueOf(typeTag);
                if (tagIndexes.containsKey(boxedTag)) {
                    throw new CodecException("Two CHOICE components have the same tag: "+
                        Asn1Codec.tagToString(typeTag));
                }
                tagIndexes.put(boxedTag, index);
            } else if (type instanceof ChoiceType) {
                for (Iterator iter = ((ChoiceType) type).tagIndexes.keySet().iterator(); iter.hasNext();) {
                    Integer nestedTag = (Integer) iter.next();
                    if (tagIndexes.containsKey(nestedTag)) {
                        throw new CodecException("Two CHOICE components have the same tag (sub-CHOICE): "+
                            Asn1Codec.tagToString(nestedTag.intValue()));
                    }
                    tagIndexes.put(nestedTag, index);
                }
            }
        }
        
        components = (TypedIdentifier[]) componentTypes.clone();
    }
    
    public ChoiceType(TypedIdentifier[] componentTypes) {
        this(-1, null, componentTypes);    
    }
    
    @Override
    public boolean isStructured() {
        return true;
    }
    
    @Override
    public int getComponentCount() {
        return components.length;
    }
    
    @Override
    public int indexOfIdentifier(String identifier) {
        Integer index = (Integer) identifierIndexes.get(identifier);
        if (index == null) {
            throw new CodecException("identifier not found: "+identifier);
        }
        return index.intValue();
    }
    
    @Override
    public int indexOfTag(int tag) {
        // The int is boxed to match the Integer keys; an unknown tag throws instead of returning
        // -1.
        Integer index = (Integer) tagIndexes.get(tag);
        if (index == null) {
            throw new CodecException("tag not found: "+Asn1Codec.tagToString(tag));
        }
        return index.intValue();
    }
    
    @Override
    public AsnType getComponentType(int i) {
        // Unlike the other index checks in this class, a bad index here throws
        // IllegalArgumentException rather than CodecException.
        if ((i < 0) || (i >= components.length)) {
            throw new IllegalArgumentException("The index parameter is out of bounds: "+i+
                " (0<=index<"+components.length+")");
        }
        return components[i].getType();
    }
    
    @Override
    public String getComponentIdentifier(int i) {
        if ((i < 0) || (i >= components.length)) {
            throw new CodecException("The index parameter is out of bounds: "+i+
                " (0<=index<"+components.length+")");
        }
        return components[i].getIdentifier();
    }

    final public TypedIdentifier getComponent(int i) {
        if ((i < 0) || (i >= components.length)) {
            throw new CodecException("The index parameter is out of bounds: "+i+
                                     " (0<=index<"+components.length+")");
        }
        return components[i];
    }
    
    @Override
    boolean matchesTag(int tag) {
        // With an explicit tag, only that tag identifies the CHOICE; otherwise any alternative
        // that accepts the tag is a match.
        if (hasExplicitTag()) {
            return tag == getExplicitTag();
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i].getType().matchesTag(tag)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    boolean isCompatibleWith(AsnType type) {
        // Structural match: once the superclass accepts type, the other CHOICE must have the same
        // number of alternatives, and at each index the same identifier, a compatible type and
        // equal flags.
        if (super.isCompatibleWith(type)) {
            ChoiceType other = (ChoiceType) type;
            if (other.components.length == components.length) {
                boolean ok = true;
                for (int i = 0; i < components.length; i++) {
                    TypedIdentifier c1 = components[i];
                    TypedIdentifier c2 = other.components[i];
                    if (!c1.getIdentifier().equals(c2.getIdentifier()) || 
                        !c1.getType().isCompatibleWith(c2.getType()) ||
                        c1.getFlags() != c2.getFlags()) 
                    {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return true;
                }
            }
        }
        
        // Fallback: the CHOICE can stand in for a type that one of its alternatives is compatible
        // with. That alternative is given the CHOICE's explicit tag first so that tags line up.
        for (int i = 0; i < components.length; i++) {
            AsnType t1 = components[i].getType();
            if (hasExplicitTag()) {
                t1 = t1.withExplicitTag(getExplicitTag());
            }
            if (t1.isCompatibleWith(type)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    Asn1Value decodeValue(int tag, ByteBuffer content) {
        if (content == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        // Throws CodecException when the tag belongs to no alternative.
        int index = indexOfTag(tag);
        AsnType type = getComponentType(index);
        // An alternative with its own explicit tag arrives wrapped in a constructed element, so
        // receiving it as primitive content is an error.
        if (type.hasExplicitTag()) {
            throw new CodecException("Received primitive event when an explicit tag was expected.");
        }
        
        // An explicit tag of the CHOICE itself is passed on to the selected alternative.
        if (hasExplicitTag()) {
            type = type.withExplicitTag(getExplicitTag());
        }
        return type.decodeValue(tag, content);
    }
    
    @Override
    TlvWriter createEncoder(ValueConsumer next) {
        // Primitive content is buffered before ChoiceEncoderHelper chooses the alternative.
        return new PrimitiveBufferingHandler(new ChoiceEncoderHelper(this, next));
    }
    
    @Override
    AsnType copyWith(int tag, int implicitTag, String fieldName) {
        // Implicit tags are refused; the new instance runs the full constructor again, so its
        // components are checked and copied anew.
        if (implicitTag != -1) {
            throw new CodecException("Attempt to apply an implicit tag to a ChoiceType.");
        }
        return new ChoiceType(tag, fieldName, components);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < components.length; i++) {
            // Multiplying by 3 at each step makes the hash depend on the order of the
            // alternatives, matching equals, which compares them index by index.
            hash = hash * 3 + components[i].hashCode();
        }
        return super.hashCode() + hash;
    }
    
    @Override
    public boolean equals(Object o) {
        if (super.equals(o) && (o instanceof ChoiceType)) {
            ChoiceType other = (ChoiceType) o;
            if (components.length != other.components.length) {
                return false;
            }
            for (int i = 0; i < components.length; i++) {
                if (!components[i].equals(other.components[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    
    @Override
    public String toString() {
        String componentsString = "CHOICE {";
        for (int i = 0; i < components.length; i++) {
            TypedIdentifier component = components[i];
            // Prefers the alternative's type reference name and falls back to the type's full
            // description when there is none.
            String typeName = component.getType().getTypeReference();
            if (typeName == null) {
                typeName = component.getType().toString();
            }
            if (i > 0) {
                componentsString += ',';
            }
            componentsString += '\n'+component.getIdentifier()+'\t'+typeName;
        }
        // Each newline becomes newline plus tab, so every line of the body, including multi-line
        // nested types, is indented one level inside the braces.
        return super.toString()+componentsString.replaceAll("\n", "\n\t")+"\n}";
    }
    
}

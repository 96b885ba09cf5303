/*
 * ASN.1 SET type described by an ordered array of identified component types. The constructor
 * validates the array and builds two lookups, identifier to position and tag to position, which
 * indexOfIdentifier and indexOfTag consult. createValue maps a list or array of Java values onto
 * the components position by position, leaving absent DEFAULT or OPTIONAL entries empty.
 * createEncoder chains a SetDecoder behind a PrimitiveBufferingHandler.
 */
package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StructureTag extends AsnType {

    private final TypedIdentifier[] components;
    private final Map identifierIndex;
    private final Map tagIndex;

    private StructureTag(int tagClass, int tagNumber, String name, TypedIdentifier[] components) {
        // 17 is the universal ASN.1 tag number for SET.
        super(tagClass, tagNumber, 17, name);

        identifierIndex = new HashMap();
        tagIndex = new HashMap();

        if (components == null) {
            throw new IllegalArgumentException("The componentTypes parameter is null.");
        }

        for (int i = 0; i < components.length; i++) {
            TypedIdentifier component = components[i];

            if (component == null) {
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");
            }

            Integer index = new Integer(i);
            // put returns the earlier mapping, so a repeated identifier is caught in one step. The
            // message names both positions; identifiers repeated at 0 and 2 give "(0, 2)".
            Object previousIndex = identifierIndex.put(component.getIdentifier(), index);
            if (previousIndex != null) {
                throw new CodecException("Two component types have the same identifier: " + component.getIdentifier() + " (" + previousIndex + ", " + i + ")");
            }

            int tag = component.getType().getTag();
            // Components whose type reports tag -1 are left out of the tag index. indexOfTag
            // cannot find them, and any number of them may coexist without a clash.
            if (tag != -1) {
                Integer tagInt = new Integer(tag);
                if (tagIndex.containsKey(tagInt)) {
                    throw new CodecException("Two component types have the same tag: " + Asn1Codec.tagToString(tag) + " (" + tagIndex.get(tagInt) + ", " + i + ")");
                }

                tagIndex.put(tagInt, index);
            }
        }

        // The array is cloned only after validation, so later changes to the caller's array cannot
        // desync it from the indexes. The element objects themselves are shared.
        this.components = (TypedIdentifier[]) components.clone();
    }

    public StructureTag(TypedIdentifier[] componentTypes) {
        this(-1, 17, null, componentTypes);
    }

    public boolean isStructured() {
        return true;
    }

    public int getComponentCount() {
        return components.length;
    }

    /**
     * An unknown identifier throws CodecException; it never returns a sentinel such as -1.
     */
    public int indexOfIdentifier(String identifier) {
        Integer index = (Integer) identifierIndex.get(identifier);
        if (index == null) {
            throw new CodecException("identifier not found: " + identifier);
        }
        return index.intValue();
    }

    public int indexOfTag(int tag) {
        // The int is autoboxed to Integer, matching the Integer keys stored by the constructor.
        Integer index = (Integer) tagIndex.get(tag);
        if (index == null) {
            throw new CodecException("tag not found: " + Asn1Codec.tagToString(tag));
        }
        return index.intValue();
    }

    public AsnType getComponentType(int componentIndex) {
        // Out-of-range indexes throw IllegalArgumentException here, whereas the two accessors
        // below throw CodecException for the same bounds.
        if (componentIndex < 0 || componentIndex >= components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + componentIndex + " (0<=index<" + components.length + ")");
        }
        return components[componentIndex].getType();
    }

    public String getComponentIdentifier(int componentIndex) {
        if (componentIndex < 0 || componentIndex >= components.length) {
            throw new CodecException("The index parameter is out of bounds: " + componentIndex + " (0<=index<" + components.length + ")");
        }
        return components[componentIndex].getIdentifier();
    }

    public TypedIdentifier getComponent(int componentIndex) {
        if (componentIndex < 0 || componentIndex >= components.length) {
            throw new CodecException("The index parameter is out of bounds: " + componentIndex + " (0<=index<" + components.length + ")");
        }
        return components[componentIndex];
    }

    Asn1Value createValue(Object value) {
        List content;
        // A List is used as is and an Object[] is viewed through Arrays.asList. Anything else,
        // null included, goes to the superclass.
        if (value == null || !(value instanceof List)) {
            if (value != null && value instanceof Object[]) {
                content = Arrays.asList((Object[]) value);
            } else {
                return super.createValue(value);
            }
        } else {
            content = (List) value;
        }

        // The count must match exactly, so absent optional components still need a null
        // placeholder. For example, three components require a three-element list even if the last
        // one is OPTIONAL.
        if (content.size() != components.length) {
            throw new CodecException("Incorrect number of values provided. (expected: " + components.length + ", was: " + content.size() + ")");
        }

        Asn1Value[] values = new Asn1Value[components.length];
        for (int i = 0; i < values.length; i++) {
            Object contentValue = content.get(i);
            TypedIdentifier component = components[i];

            // flag 1 marks DEFAULT, flag 2 marks OPTIONAL components
            if (contentValue == null && (component.getFlags() & 3) != 0) {
                // The slot in values stays null. A null given for a mandatory component is passed
                // on to that component type's createValue instead.
                continue;
            }

            AsnType componentType = component.getType();
            values[i] = componentType.createValue(contentValue);
        }

        return new CompositeStructure(this, values);
    }

    /**
     * Compares position by position, so the same components in a different order are not
     * compatible. Identifiers and flags must be equal and the component types must be compatible.
     */
    boolean isCompatibleWith(AsnType obj) {
        if (!super.isCompatibleWith(obj)) {
            return false;
        }

        StructureTag v = (StructureTag) obj;
        if (v.components.length != this.components.length) {
            return false;
        }

        for (int i = 0; i < this.components.length; i++) {
            TypedIdentifier comp0 = this.components[i];
            TypedIdentifier comp1 = v.components[i];

            if (!comp0.getIdentifier().equals(comp1.getIdentifier()) ||
                    !comp0.getType().isCompatibleWith(comp1.getType()) ||
                    comp0.getFlags() != comp1.getFlags()) {
                return false;
            }
        }

        return true;
    }

    TlvWriter createEncoder(ValueConsumer context) {
        return new PrimitiveBufferingHandler(new SetDecoder(this, context));
    }

    /**
     * The new instance rebuilds and revalidates the indexes but shares the same component objects.
     */
    AsnType copyWith(int tagClass, int tagNumber, String name) {
        return new StructureTag(tagClass, tagNumber, name, components);
    }

    /**
     * Folds the component hashes with a factor of 3, then adds the superclass hash. For example,
     * component hashes 5 and 7 give (0*3+5)*3+7 = 22.
     */
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < components.length; i++) {
            result = (result * 3) + components[i].hashCode();
        }
        return super.hashCode() + result;
    }

    /**
     * Order-sensitive, like isCompatibleWith, but it requires the components to be equal rather
     * than compatible.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj) || !(obj instanceof StructureTag)) {
            return false;
        }

        StructureTag v = (StructureTag) obj;
        if (this.components.length != v.components.length) {
            return false;
        }

        for (int i = 0; i < components.length; i++) {
            if (!this.components[i].equals(v.components[i])) {
                return false;
            }
        }

        return true;
    }

    public String toString() {
        StringBuffer componentStr = new StringBuffer("SET {");
        for (int i = 0; i < components.length; i++) {
            TypedIdentifier component = components[i];
            StringBuffer flags = new StringBuffer();
            if ((component.getFlags() & 1) != 0) {
                flags.append(" DEFAULT");
            }
            if ((component.getFlags() & 2) != 0) {
                flags.append(" OPTIONAL");
            }
            String componentTypeDesc = component.getType().describe();
            if (i > 0) {
                componentStr.append(',');
            }
            // Each component gets its own line: identifier, a tab, the type description, then "
            // DEFAULT" and/or " OPTIONAL" from flag bits 1 and 2.
            componentStr.append('\n').append(component.getIdentifier()).append('\t').append(componentTypeDesc).append(flags);
        }

        // replaceAll indents every line break by one tab, including breaks inside nested type
        // descriptions, before the closing brace is added on its own line.
        return super.toString() + componentStr.toString().replaceAll("\n", "\n\t") + "\n}";
    }
}

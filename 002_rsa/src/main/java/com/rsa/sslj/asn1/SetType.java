/*
 * Models an ASN.1 SET type as a fixed, ordered array of Identifier components, each pairing a
 * name, a component type and DEFAULT/OPTIONAL flags. The constructor validates the components and
 * builds two lookup maps from component name and from component tag to the array position, and
 * every later lookup goes through those positions. newValue and decodeValue both fill a Value
 * array aligned with that order and wrap it in a CompositeStructure; decoding accepts components
 * in any order and places each by its tag. withTag makes a retagged copy through the private
 * constructor, while equals, hashCode and matchesType compare the component arrays position by
 * position.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the ability to define an interpret ASN.1 SET structures.
 * A SET type is an ASN.1 constructed type consisting of a sequence of
 * identified types.
 */
public final class SetType extends AsnType {

    /**
     * Ordered components; positions here are the indices stored in both maps and used by every
     * accessor.
     */
    private final Identifier[] components;
    /**
     * Maps each component's identifier string to its Integer position; duplicate identifiers are
     * rejected when it is built.
     */
    private final Map identifierIndex = new HashMap();
    /**
     * Maps each component type's tag to its Integer position, so decodeValue can tell which
     * component an encoded element belongs to.
     */
    private final Map tagIndex = new HashMap();

    private SetType(final int tagClass, final int tag, final String reference, final Identifier[] componentTypes) {
        // The universal tag number 17 is the one ASN.1 assigns to SET.
        super(tagClass, tag, 17, reference);

        if (componentTypes == null) {
            throw new IllegalArgumentException("The componentTypes parameter is null.");
        }
        for (int index = 0; index < componentTypes.length; ++index) {
            final Identifier component = componentTypes[index];
            if (component == null) {
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");
            }
            final Integer indexKey = Integer.valueOf(index);
            // put returns the earlier position if the identifier was already present, which
            // catches a duplicate in the same step as inserting.
            final Object previous = this.identifierIndex.put(component.getIdentifier(), indexKey);
            if (previous != null) {
                throw new SslRuntimeException("Two component types have the same identifier: " + component.getIdentifier() + " (" + previous + ", " + index + ')');
            }
            final int currentTag = component.getType().getTag();
            // A component whose type reports tag -1 is left out of the tag index, so indexOfTag
            // cannot locate it.
            if (currentTag != -1) {
                final Integer tagKey = Integer.valueOf(currentTag);
                if (this.tagIndex.containsKey(tagKey)) {
                    throw new SslRuntimeException("Two component types have the same tag: " + Asn1Codec.describeTag(currentTag) + " (" + this.tagIndex.get(tagKey) + ", " + index + ')');
                }
                this.tagIndex.put(tagKey, indexKey);
            }
        }
        // The array is cloned after validation so later writes to the caller's array cannot change
        // this type; the Identifier elements themselves are shared, and positions match those
        // already stored in the maps.
        this.components = (Identifier[]) componentTypes.clone();
    }

    public SetType(final Identifier[] componentTypes) {
        // Public entry point with tag class -1, the SET tag and no type name; retagged copies come
        // only from withTag.
        this(-1, 17, null, componentTypes);
    }

    /**
     * {@inheritDoc}
     * Returns <code>true</code> - SET types are always constructed.
     */
    public boolean isConstructed() {
        return true;
    }

    public int size() {
        return this.components.length;
    }

    public int indexOfIdentifier(final String identifier) {
        final Integer index = (Integer) this.identifierIndex.get(identifier);
        if (index == null) {
            throw new SslRuntimeException("identifier not found: " + identifier);
        }
        return index.intValue();
    }

    public int indexOfTag(final int tag) {
        // The int tag is autoboxed to an Integer for the lookup, and an unknown tag throws rather
        // than returning -1.
        final Integer index = (Integer) this.tagIndex.get(tag);
        if (index == null) {
            throw new SslRuntimeException("tag not found: " + Asn1Codec.describeTag(tag));
        }
        return index.intValue();
    }

    /**
     * Unlike the two accessors below, a bad index here throws IllegalArgumentException rather than
     * SslRuntimeException.
     */
    public AsnType getComponentType(final int index) {
        if (index < 0 || index >= this.components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ')');
        }
        return this.components[index].getType();
    }

    public String getComponentIdentifier(final int index) {
        if (index < 0 || index >= this.components.length) {
            throw new SslRuntimeException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ')');
        }
        return this.components[index].getIdentifier();
    }

    public Identifier getComponent(final int index) {
        if (index < 0 || index >= this.components.length) {
            throw new SslRuntimeException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ')');
        }
        return this.components[index];
    }

    /**
     * {@inheritDoc}
     * A {@link java.util.List List} or {@link Object Object[]} is taken as the
     * component values, in order, and yields a new {@link CompositeStructure CompositeStructure};
     * a <code>null</code> entry leaves a DEFAULT or OPTIONAL component absent.
     * Any other value is passed to
     * {@link AsnType#newValue(Object) super.newValue(Object)}.
     */
    Value newValue(final Object value) {
        final List table;
        if (value == null || !(value instanceof List)) {
            if (value != null && value instanceof Object[]) {
                table = Arrays.asList((Object[]) value);
            } else {
                return super.newValue(value);
            }
        } else {
            table = (List) value;
        }
        // Values are matched to components by position, so the list must supply one entry per
        // component, using null for any that should be absent.
        if (table.size() != this.components.length) {
            throw new SslRuntimeException("Incorrect number of values provided. (expected: " + this.components.length + ", was: " + table.size() + ')');
        }

        final Value[] newComponents = new Value[this.components.length];
        for (int index = 0; index < newComponents.length; ++index) {
            final Object currentValue = table.get(index);
            final Identifier currentComponent = this.components[index];
            // flags 1 (DEFAULT) and 2 (OPTIONAL) allow a component to be absent
            if (currentValue != null || (currentComponent.getFlags() & 3) == 0) {
                newComponents[index] = currentComponent.getType().newValue(currentValue);
            }
        }
        return new CompositeStructure(this, newComponents);
    }

    /**
     * {@inheritDoc}
     * Also considers the components (and their identifiers) in addition to the behavior of
     * {@link AsnType#matchesType(AsnType) super.matchesType(AsnType)}.
     */
    boolean matchesType(final AsnType other) {
        if (!super.matchesType(other)) {
            return false;
        }
        final SetType otherAsSet = (SetType) other;
        if (otherAsSet.components.length != this.components.length) {
            return false;
        }
        // Comparison is positional, so two SETs holding the same components in a different order
        // do not match.
        for (int i = 0; i < this.components.length; i++) {
            final Identifier currentComponent = this.components[i];
            final Identifier otherComponent = otherAsSet.components[i];
            if (!currentComponent.getIdentifier().equals(otherComponent.getIdentifier()) || !currentComponent.getType().matchesType(otherComponent.getType()) || currentComponent.getFlags() != otherComponent.getFlags()) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     * Returns a SET type with the same components and the given tag class, tag and type name.
     */
    AsnType withTag(final int newTagClass, final int newTag, final String typeName) {
        // Passes the shared component array; the private constructor clones it and rebuilds both
        // maps, so the copy rejects the same duplicates.
        return new SetType(newTagClass, newTag, typeName, this.components);
    }

    public int hashCode() {
        int componentsHash = 0;
        for (int index = 0; index < this.components.length; ++index) {
            // Folds component hashes in order with multiplier 3; for two components with hashes h0
            // and h1 the result is 3*h0 + h1, added to the superclass hash, consistent with the
            // ordered comparison in equals.
            componentsHash = 3 * componentsHash + this.components[index].hashCode();
        }
        return super.hashCode() + componentsHash;
    }

    public boolean equals(final Object other) {
        if (!super.equals(other)) {
            return false;
        }
        if (!(other instanceof SetType)) {
            return false;
        }
        final SetType otherSetType = (SetType) other;
        if (this.components.length != otherSetType.components.length) {
            return false;
        }
        for (int index = 0; index < this.components.length; ++index) {
            if (!this.components[index].equals(otherSetType.components[index])) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        String buffer = "SET {";
        for (int index = 0; index < this.components.length; ++index) {
            final Identifier currentComponent = this.components[index];
            String flagsStr = "";
            if ((currentComponent.getFlags() & 1) != 0) {
                flagsStr += " DEFAULT";
            }
            if ((currentComponent.getFlags() & 2) != 0) {
                flagsStr += " OPTIONAL";
            }
            final String typeDesc = currentComponent.getType().describe();
            if (index > 0) {
                buffer += ',';
            }
            buffer += '\n' + currentComponent.getIdentifier() + '\t' + typeDesc + flagsStr;
        }
        // Each component line begins with a newline, so replacing every newline with newline plus
        // tab indents all component lines, including multi-line nested descriptions. Example: one
        // component a, OPTIONAL, gives the superclass text followed by "SET {", then a
        // tab-indented line "a", a tab, its type description and " OPTIONAL", then "}".
        return super.toString() + buffer.replaceAll("\n", "\n\t") + "\n}";
    }

    Value decodeValue(final Decoder decoder) throws IOException {
        if (!decoder.isConstructed()) {
            throw new SslRuntimeException("Expected constructed, was primitive.");
        }
        // This local array shadows the field, so the component types are reached through
        // this.components.
        final Value[] components = new Value[this.components.length];
        while (decoder.hasMore()) {
            final int tag = decoder.readTag();
            // The tag alone chooses the slot, which lets components arrive in any order; a tag
            // that matches no component makes indexOfTag throw.
            final int componentIndex = this.indexOfTag(tag);
            if (components[componentIndex] != null) {
                throw new SslRuntimeException("Unexpected duplicate component \"" + this.getComponentIdentifier(componentIndex) + "\" of " + this);
            }
            // The tag has already been read, and the chosen component type decodes its element
            // from the same decoder.
            components[componentIndex] = this.components[componentIndex].getType().decode(decoder);
        }
        for (int index = 0; index < components.length; index++) {
            if (components[index] == null) {
                // After the input is used up, an empty slot is allowed only for a DEFAULT or
                // OPTIONAL component and stays null in the result.
                if ((this.getComponent(index).getFlags() & 3) == 0) {
                    throw new SslRuntimeException("End of SET before all non-optional components received.");
                }
            }
        }
        return new CompositeStructure(this, components);
    }
}

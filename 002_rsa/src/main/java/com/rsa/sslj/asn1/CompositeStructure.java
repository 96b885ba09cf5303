/*
 * Holds the component values of an ASN.1 SET and writes them to an Encoder in one of three ways.
 * The constructor works out the total encoded length from the components up front. Absent
 * components are null slots, and the writers, hash and string form skip them. writeInOrder encodes
 * the slots in their stored order. writeIndefinite and writeDefinite first drop null slots and
 * sort the rest by tag number, then encode each with encodeDer or encodeCer respectively.
 */
package com.rsa.sslj.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A value of an ASN.1 SET structure.
 */
public class CompositeStructure extends Value {

    /**
     * Slot order is the one whose positions SetType.indexOfTag and indexOfIdentifier return; a
     * null slot marks an absent component.
     */
    private Value[] components;

    /**
     * Creates a new constructed SET value.
     *
     * @param type The type this value conforms to.
     * @param newComponents The value of each component; absent components are <code>null</code>.
     */
    CompositeStructure(final SetType type, final Value[] newComponents) {
        // The length passed up is the sum over present components, so lengths 5, absent and 7 give
        // 12; if any component reports -1 the whole value gets -1.
        super(type, sumEncodedLength(newComponents), true);

        if (newComponents == null) {
            throw new IllegalArgumentException("components parameter is null.");
        }
        this.components = newComponents;
    }

    /**
     * {@inheritDoc}
     * The given type must be a {@link SetType SetType}.
     */
    Value withType(final AsnType newType) {
        // The new value is built on the same components array reference as this one.
        return new CompositeStructure((SetType) newType, this.components);
    }

    public int size() {
        return this.components.length;
    }

    public Value getComponent(final int index) {
        if (index < 0 || index >= this.components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ')');
        }
        return this.components[index];
    }

    public Value getComponentByTag(final int tag) {
        // The slot index comes from the type, so an absent component found this way yields null.
        return this.components[this.type.indexOfTag(tag)];
    }

    public Value getComponentByIdentifier(final String identifier) {
        return this.components[this.type.indexOfIdentifier(identifier)];
    }

    /**
     * Returns an unmodifiable set of the components in this SET value.
     */
    public Set getComponents() {
        // Equal components collapse into one element, and if any slot is absent the set holds a
        // null element, which HashSet permits.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(this.components)));
    }

    void writeInOrder(final Encoder encoder) {
        encoder.start(this.type.getEncodedTag(), this.constructed);
        for (int index = 0; index < this.components.length; ++index) {
            final Value currentComponent = this.components[index];
            if (currentComponent != null) {
                currentComponent.encode(encoder);
            }
        }
        encoder.end();
    }

    void writeIndefinite(Encoder encoder)
    {
        // Nulls are removed before sorting because the comparator calls getType on both arguments.
        final Value[] componentsCopy = compactComponents(this.components);
        Arrays.sort(componentsCopy, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                final Value v1 = (Value)o1;
                final Value v2 = (Value)o2;
                final AsnType t1 = v1.getType();
                final AsnType t2 = v2.getType();
                // This orders components by ascending tag number; for tags 4 and 2 it returns 2,
                // so the tag-2 component is written first.
                return t1.getTag() - t2.getTag();
            }});

        // Passes -1L as the second argument where writeDefinite passes the constructed flag.
        encoder.start(type.getEncodedTag(), -1L);
        for (int i = 0; i < componentsCopy.length; i++)
        {
            Value c = componentsCopy[i];
            if (c != null)
            {
                c.encodeDer(encoder);
            }
        }
        encoder.end();
    }

    void writeDefinite(Encoder encoder)
    {
        final Value[] componentsCopy = compactComponents(this.components);
        Arrays.sort(componentsCopy, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                final Value v1 = (Value)o1;
                final Value v2 = (Value)o2;
                final AsnType t1 = v1.getType();
                final AsnType t2 = v2.getType();
                return t1.getTag() - t2.getTag();
            }
        });

        encoder.start(type.getEncodedTag(), constructed);
        for (int i = 0; i < componentsCopy.length; i++)
        {
            final Value c = componentsCopy[i];
            if (c != null)
            {
                c.encodeCer(encoder);
            }
        }
        encoder.end();
    }

    private static Value[] compactComponents(final Value[] originalComponents) {
        // The array is sized to the count of non-null slots, so the loop fills it exactly, which
        // the assert below checks.
        final Value[] components = new Value[countPresent(originalComponents)];
        int targetIndex = 0;
        for (int sourceIndex = 0; sourceIndex < originalComponents.length; ++sourceIndex) {
            final Value currentComponent = originalComponents[sourceIndex];
            if (currentComponent != null) {
                components[targetIndex++] = currentComponent;
            }
        }
        assert targetIndex == components.length;
        return components;
    }

    private static int countPresent(final Value[] componentValues) {
        int count = 0;
        for (int index = 0; index < componentValues.length; ++index) {
            if (componentValues[index] != null) {
                ++count;
            }
        }
        return count;
    }

    private static long sumEncodedLength(final Value[] componentValues) {
        long length = 0L;
        for (int index = 0; index < componentValues.length; ++index) {
            final Value currentValue = componentValues[index];
            if (currentValue != null) {
                final long currentLength = currentValue.encodedLength();
                // Stops at the first unknown length, since the sum is meaningless once one part is
                // unknown.
                if (currentLength == -1L) {
                    return -1L;
                }
                length += currentLength;
            }
        }
        return length;
    }

    /**
     * Adding the hashes makes the result independent of slot order. Values that are equal slot by
     * slot under equals still get equal hashes.
     */
    public int hashCode() {
        int hash = 0;
        for (int index = 0; index < this.components.length; ++index) {
            final Value currentComponent = this.components[index];
            if (currentComponent != null) {
                hash += currentComponent.hashCode();
            }
        }
        return hash;
    }

    public boolean equals(final Object other) {
        return other == this ||
               other != null &&
               other.getClass() == this.getClass() &&
               Arrays.equals(((CompositeStructure) other).components, this.components);
    }

    public String toString() {
        String buffer = "{";
        // Despite its name, this flag turns true after the first present component, so a comma
        // precedes each later one.
        boolean first = false;
        for (int index = 0; index < this.components.length; ++index) {
            if (this.components[index] != null) {
                if (!first) {
                    first = true;
                } else {
                    buffer += ',';
                }
                buffer += '\n' + this.components[index].formatValue();
            }
        }
        // For components a, absent, b the buffer is "{\na,\nb", and replacing each newline with a
        // newline plus tab indents every entry before the closing brace.
        return this.type.toString() + ' ' + buffer.replaceAll("\n", "\n\t") + "\n}";
    }
}

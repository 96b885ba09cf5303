/*
 * Rebuilds a SEQUENCE value from a stream of tag events. The first constructed event must carry
 * the SEQUENCE's own tag and opens a fresh component array. Later primitive events are decoded in
 * place, while nested constructed components go to a child decoder that reports back through the
 * single ComponentSlot. The cursor next only moves forward, so components must arrive in
 * declaration order. endConstructed checks that every trailing component may be absent, then
 * passes a SequenceValue to the sink.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Decodes a SEQUENCE: components arrive in order, and OPTIONAL or DEFAULT
 * components whose tag does not match are skipped.
 */
public final class SequenceDecoder extends AsnEventSink {
    private final SequenceType type;
    private final ValueConsumer sink;
    private boolean inConstructed;
    private Asn1Value[] components;
    private int next;
    private final SequenceDecoder.ComponentSlot slot = new ComponentSlot();

    SequenceDecoder(SequenceType type, ValueConsumer sink) {
        this.type = type;
        this.sink = sink;
    }

    @Override
    public void primitive(int tag, ByteBuffer content) {
        int index = componentIndex(tag);
        AsnType componentType = this.type.getComponentType(index);
        if (componentType.hasExplicitTag()) {
            throw new CodecException("Received primitive event when an explicit tag was expected.");
        }
        // A primitive may not arrive while a nested component's value is still pending.
        this.slot.verifyReceived();
        this.components[index] = componentType.decodeValue(tag, content);
    }

    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        // The first constructed event is the SEQUENCE itself.
        if (!this.inConstructed) {
            if (tag != this.type.getImplicitTag()) {
                throw new CodecException("Actual tag does not match expected implicit tag. (expected: "
                    + Asn1Codec.tagToString(this.type.getImplicitTag()) + ", was: " + Asn1Codec.tagToString(tag) + ')');
            }
            this.inConstructed = true;
            // Slots of skipped optional or default components stay null in the finished value.
            this.components = new Asn1Value[this.type.getComponentCount()];
            this.next = 0;
            return null;
        }
        int index = componentIndex(tag);
        this.slot.expect(index);
        return new WriteTarget(this.type.getComponentType(index).createDecoder(this.slot));
    }

    @Override
    public void endConstructed() {
        if (!this.inConstructed) {
            throw new CodecException("Unexpected endConstructed event.");
        }
        this.inConstructed = false;
        this.slot.verifyReceived();
        for (; this.next < this.components.length; this.next++) {
            // A component with neither of the two low flag bits set is mandatory, so reaching the
            // end without it is an error.
            if ((this.type.getComponent(this.next).getFlags() & 3) == 0) {
                throw new CodecException("No value for mandatory component \""
                    + this.type.getComponentIdentifier(this.next) + "\" of " + this.type);
            }
        }
        Asn1Value[] values = this.components;
        // The array now belongs to the new value; the next opening beginConstructed allocates a
        // fresh one.
        this.components = null;
        this.sink.onValue(new SequenceValue(this.type, values));
    }

    // Skips OPTIONAL and DEFAULT components until one matches the tag.
    private int componentIndex(int tag) {
        for (; this.next < this.components.length; this.next++) {
            TypedIdentifier expected = this.type.getComponent(this.next);
            if (expected.getType().matchesTag(tag)) {
                // Example: with A mandatory, B optional and C mandatory, a tag matching C right
                // after A skips B and returns 2, leaving next at 3. Had B been mandatory, the
                // mismatch would throw.
                return this.next++;
            }
            if ((expected.getFlags() & 3) == 0) {
                throw new CodecException("Actual tag does not match expected implicit tag. (expected: "
                    + Asn1Codec.tagToString(expected.getType().getTag()) + ", actual: " + Asn1Codec.tagToString(tag) + ")");
            }
        }
        throw new CodecException("Actual tag does not match any remaining optional or default component types. (actual: "
            + Asn1Codec.tagToString(tag) + ")");
    }

    private class ComponentSlot implements ValueConsumer {
        private int index;
        private boolean pending;

        public void onValue(Asn1Value value) {
            // Values with no matching expect are rejected, such as a second value from one child
            // decoder.
            if (!this.pending) {
                throw new CodecException("Received extra unexpected value.");
            }
            this.pending = false;
            SequenceDecoder.this.components[this.index] = value;
        }

        /**
         * Only one nested value may be outstanding: expecting a new one before the last has
         * arrived throws.
         */
        void expect(int index) {
            verifyReceived();
            this.index = index;
            this.pending = true;
        }

        void verifyReceived() {
            if (this.pending) {
                throw new CodecException("Expected value was not received.");
            }
        }
    }
}

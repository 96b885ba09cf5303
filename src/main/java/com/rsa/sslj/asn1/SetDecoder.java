/*
 * Decodes an ASN.1 SET whose components may arrive in any order, placing each by its tag in an
 * array sized to the structure's component count. Primitive components are decoded directly;
 * constructed ones go to a nested decoder whose result returns through the inner slot. When the
 * SET ends, any absent component whose flags have neither low bit set is an error, and the filled
 * array is delivered as one composite value, after which the decoder is ready for another SET.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class SetDecoder extends AsnEventSink {
    private final StructureTag type;
    private final ValueConsumer sink;
    /**
     * True between the SET's own begin and end events, telling the SET itself apart from nested
     * constructed components.
     */
    private boolean inConstructed;
    private Asn1Value[] components;
    private final SetDecoder.ComponentSlot slot;

    SetDecoder(StructureTag type, ValueConsumer sink) {
        this.type = type;
        this.sink = sink;
        this.slot = this.new ComponentSlot();
    }

    @Override
    public void primitive(int tag, ByteBuffer content) {
        // Rejects a tag already filled, so each component is set at most once.
        int index = this.componentIndex(tag);
        AsnType componentType = this.type.getComponentType(index);
        if (componentType.hasExplicitTag()) {
            throw new CodecException("Received primitive event when an explicit tag was expected.");
        } else {
            // A primitive may not arrive while a nested constructed component still owes its
            // value.
            this.slot.verifyReceived();
            this.components[index] = componentType.decodeValue(tag, content);
        }
    }

    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        // The first constructed event is the SET itself.
        if (!this.inConstructed) {
            this.inConstructed = true;
            this.components = new Asn1Value[this.type.getComponentCount()];
            // No separate target is returned for the SET itself.
            return null;
        } else {
            int index = this.componentIndex(tag);
            AsnType componentType = this.type.getComponentType(index);
            // Points the slot at this index so the nested decoder's single value lands there; an
            // earlier component still pending raises an error.
            this.slot.expect(index);
            return new WriteTarget(componentType.createDecoder(this.slot));
        }
    }

    @Override
    public void endConstructed() {
        if (!this.inConstructed) {
            throw new CodecException("Unexpected endConstructed event.");
        } else {
            this.inConstructed = false;
            // The last nested component must have delivered its value before the SET closes.
            this.slot.verifyReceived();

            for(int i = 0; i < this.components.length; ++i) {
                // Flags 0 on an absent component fail; flags with bit 1 or 2 set let it be
                // missing.
                if (this.components[i] == null && (this.type.getComponent(i).getFlags() & 3) == 0) {
                    throw new CodecException("End of SET before all non-optional components received.");
                }
            }

            CompositeStructure structure = new CompositeStructure(this.type, this.components);
            this.sink.onValue(structure);
            // Clearing lets the next SET get a fresh array.
            this.components = null;
        }
    }

    /**
     * Allocates the array when no SET begin has done so yet, then maps the tag to its component
     * index.
     */
    private int componentIndex(int tag) {
        if (this.components == null) {
            this.components = new Asn1Value[this.type.getComponentCount()];
        }

        int index = this.type.indexOfTag(tag);
        if (this.components[index] != null) {
            throw new CodecException("Unexpected duplicate component \"" + this.type.getComponentIdentifier(index) + "\" of " + this.type);
        } else {
            return index;
        }
    }

    /**
     * Takes the value from a nested decoder; exactly one value is allowed per expect call, extras
     * throw at once and a missing one throws on the next verifyReceived.
     */
    private class ComponentSlot implements ValueConsumer {
        private int index;
        private boolean pending;

        private ComponentSlot() {
            this.pending = false;
        }

        public void onValue(Asn1Value value) {
            if (!this.pending) {
                throw new CodecException("Received extra unexpected value.");
            } else {
                this.pending = false;
                SetDecoder.this.components[this.index] = value;
            }
        }

        boolean isPending() {
            return this.pending;
        }

        void expect(int index) {
            this.verifyReceived();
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

package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a list of decoded elements for a constructed value.  The
 * "encoding" AsnType is used to create an Asn1Value object for
 * the whole value that is passed to the "sink".  The component
 * types of the encoding must all be EXPLICIT tags.
 */
public final class ConstructedValueBuilder extends AsnEventSink {

    /** The encoding type of this value. */
    private final AsnType encoding;

    /**
     * The first component of the encoding type, which is the type
     * of items in the list.  This must be an explicit tag.
     */
    private final AsnType tag;

    /** The consumer to send the final result to. */
    private final ValueConsumer sink;

    /** True if we are inside the constructed value. */
    private boolean inConstructed;

    /** List to hold decoded values, or null if not in a constructed value. */
    private List elements;

    /** This "sink" is used to read an encoded DER value for the explicit tag. */
    private final PendingValue pendingValue;


    /**
     * Creates an builder for an AsnType.
     */
    ConstructedValueBuilder(AsnType encoding, ValueConsumer sink) {
        this.encoding = encoding;

        // Save the first component type of the encoding, which we use to decode
        // each item inside the constructed object.  This will be an EXPLICIT tag.
        this.tag = encoding.getComponentType(0);
        this.sink = sink;

        this.pendingValue = new PendingValue();
    }


    /**
     * Handles a primitive value inside the constructed object, adding the decoded
     * data to the current list.
     */
    @Override
    public void primitive(int tag, ByteBuffer data) {
        // We don't expect this to be called if our "tag" type is a primitive.
        if (this.tag.hasExplicitTag()) {
            throw new CodecException("Received primitive event when an explicit tag was expected.");
        }

        ensureList();

        // Check that we haven't left a tag un-completed.
        pendingValue.checkNotPending();

        elements.add(this.tag.decodeValue(tag, data));
    }


    /**
     * Creates a WriteTarget and stores the decoded value in a
     * PendingValue until it is complete.
     */
    @Override
    public WriteTarget beginConstructed(int tag, long length) {
        // This value encloses the whole object.
        if (!inConstructed) {
            inConstructed = true;
            ensureList();
            return null;
        }

        // Otherwise this is an explicit tag inside the object.
        // Store the decoded value into a PendingValue, to be
        // added to the list in onValue().
        pendingValue.markPending();
        return new WriteTarget(this.tag.createDecoder(pendingValue));
    }


    private void ensureList() {
        if (elements == null) {
            elements = new ArrayList();
        }
    }


    @Override
    public void endConstructed() {
        if (!inConstructed) {
            throw new CodecException("Unexpected endConstructed event.");
        }
        inConstructed = false;

        pendingValue.checkNotPending();

        Asn1Value value = encoding.createValue(elements);
        sink.onValue(value);

        elements = null;
    }


    /** The ValueConsumer that stores decoded values temporarily. */
    private class PendingValue implements ValueConsumer {
        /** True if we are waiting for a decoded value. */
        private boolean pending = false;

        public void onValue(Asn1Value value) {
            if (!pending) {
                throw new CodecException("Received extra unexpected value.");
            }
            pending = false;
            elements.add(value);
        }

        boolean isPending() {
            return pending;
        }

        void markPending() {
            checkNotPending();
            pending = true;
        }

        void checkNotPending() {
            if (pending) {
                throw new CodecException("Expected value was not received.");
            }
        }
    }
}

package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Core ASN.1 event checker for string types. This class checks that the
 * primitive or constructed values received belong to the expected type.
 */
public final class StringChecker extends AsnEventSink {

    /**
     * The explicit tag to check for.
     */
    private final int explicitTag;

    /**
     * The inner tag of the string type to check for.
     */
    private final int innerTag;

    /**
     * The handler to output the ASN.1 event stream to.
     */
    private TlvWriter handler;

    /**
     * Whether to allow exactly one value only or to allow multiple values.
     */
    private final boolean singleValue;

    /**
     * Flag if we got at least one value.
     */
    private boolean valueProcessed = false;

    /**
     * Whether this checker is still active and able to receive events.
     */
    private boolean enabled = true;

    /**
     * Flag if we are in a primitive context.
     */
    private boolean inPrimitive = false;

    /**
     * The current depth of nested constructed contexts.
     */
    private int depth = 0;

    /**
     * Create a new StringChecker.
     *
     * @param explicitTag
     *   The expected explicit tag that needs to be checked.
     * @param innerTag
     *   The inner tag of the expected string type.
     * @param handler
     *   The handler that should receive the value data if all data was valid.
     * (Should not be {@code null}.)
     * @param singleValue
     *   Whether to allow exactly one value only. If {@code true} the checker
     * is disabled once the first value is finished.
     */
    StringChecker(final int explicitTag, final int innerTag,
        final TlvWriter handler, final boolean singleValue) {

        if(handler == null) {
            throw new IllegalArgumentException("handler parameter is null.");
        }

        this.handler = handler;

        this.explicitTag = explicitTag;
        this.innerTag = innerTag;

        this.singleValue = singleValue;
    }

    @Override
    public void beginPrimitive(final int tag, final int nContentLength) {
        checkEnabled();

        if(inPrimitive) { // an illegal state...
            fail("Received beginPrimitive event while already processing a "
                + "primitive. (tag: " + Asn1Codec.tagToString(tag)
                + ", length: " + nContentLength + ")");
        }

        // The tag is checked before forwarding, so a mismatching tag never reaches the handler.
        checkTag(tag);

        inPrimitive = true;
        handler.beginPrimitive(tag, nContentLength);
    }

    @Override
    public void updatePrimitiveContent(final ByteBuffer data) {
        checkEnabled();

        if (!inPrimitive) {
            fail("Received updatePrimitiveContent event without a previous "
                + "corresponding beginPrimitive event.");
        }

        handler.updatePrimitiveContent(data);
    }

    @Override
    public void endPrimitive() {
        checkEnabled();

        if(!inPrimitive) {
            fail("Received endPrimitive event without a previous corresponding "
                + "beginPrimitive event.");
        }

        inPrimitive = false;
        // write to the next writer first before potentially disabling
        handler.endPrimitive();

        // A primitive at depth 0 is a complete value on its own. Nested primitives are segments of
        // the open constructed value.
        if (depth == 0) { // current value is finished
            finishValue();
        }
    }

    @Override
    public void primitive(final int tag, final ByteBuffer data) {
        checkEnabled();

        if(inPrimitive) {
            fail("Received primitive event while already processing a "
                + "primitive. (tag: " + Asn1Codec.tagToString(tag)
                + ", length: " + data.remaining() + ")");
        }

        checkTag(tag);

        handler.primitive(tag, data);

        if (depth == 0) { // current value is finished
            finishValue();
        }
    }

    @Override
    public WriteTarget beginConstructed(final int tag, final long nContentLength) {
        checkEnabled();

        if (inPrimitive) {
            fail("Received beginConstructed event while processing a "
                + "primitive. (tag: " + Asn1Codec.tagToString(tag)
                + ", length: " + nContentLength + ")");
        }

        checkTag(tag);

        // This runs before depth is incremented. If the handler asks for a write target, the
        // checker fails and depth stays unchanged.
        if (handler.beginConstructed(tag, nContentLength) != null) {
            // write target selection is not supported
            fail("StringChecker does not support output selection.");
        }

        depth++;

        return null;
    }

    @Override
    public void endConstructed() {
        checkEnabled();

        if (inPrimitive) {
            fail("Received endConstructed event while processing a primitive.");
        }

        // write to the next writer first before potentially disabling
        handler.endConstructed();

        // The value is finished only when the outermost constructed value closes.
        if (--depth == 0) { // current value is finished
            finishValue();
        }
    }

    /**
     * Only single-value mode disables the checker; otherwise any number of values may follow.
     * valueProcessed lets checkEnabled tell a finished value apart from an earlier failure.
     */
    private void finishValue() {

        if(singleValue) {
            valueProcessed = true;
            enabled = false;
        }
    }

    /**
     * At depth 0 the value's outer tag must be explicitTag. Segments inside a constructed value
     * must carry innerTag.
     */
    private void checkTag(final int tag) {
        final int expectedTag = depth == 0 ? explicitTag : innerTag;

        if (tag != expectedTag) {
            fail("Unexpected tag " + Asn1Codec.tagToString(tag)
                + ". Expecting " + Asn1Codec.tagToString(expectedTag) + ".");
        }
    }

    private void checkEnabled() {
        if (!enabled) {

            if(valueProcessed) {
                throw new CodecException("Unexpected event received after value "
                    + "has already been processed.");
            }
            else {
                throw new CodecException("Unexpected event received. "
                    + "StringChecker is disabled due to previous error.");
            }
        }
    }

    /**
     * Any failure disables the checker permanently, so all later events throw instead of reaching
     * the handler.
     */
    private void fail(final String message) {
        enabled = false;
        throw new CodecException(message);
    }
}

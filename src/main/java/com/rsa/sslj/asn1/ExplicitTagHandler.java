package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Handler that handles explicitly tagged values.
 */
public final class ExplicitTagHandler extends AsnEventSink {

    /**
     * The expected explicit tag encoding.
     */
    private final int explicitTag;

    /**
     * The next handler to output to, for the contents of the explicitly
     * tagged value.
     */
    private final TlvWriter next;

    /**
     * Whether to allow exactly one value only or to allow multiple values.
     */
    private final boolean singleValue;

    /**
     * Flag if we are in a constructed context.
     */
    private boolean inConstructed = false;

    /**
     * Flag if we are in a primitive context.
     */
    private boolean inPrimitive = false;

    /**
     * Flag if we got at least one value.
     */
    private boolean hasValue = false;

    /**
     * Create a new ExplicitTagHandler.
     *
     * @param explicitTag
     *   The expected explicit tag encoding that needs to be checked.
     * @param nextHandler
     *   The next handler that the contents of the explicitly tagged value
     * is written to. (Must not be {@code null}.)
     * @param singleValue
     *   Whether to allow exactly one value only.
     */
    public ExplicitTagHandler(final int explicitTag,
        final TlvWriter nextHandler, final boolean singleValue) {

        if(nextHandler == null) {
            throw new IllegalArgumentException(
                "nextHandler parameter is null.");
        }

        this.explicitTag = explicitTag;
        next = nextHandler;
        this.singleValue = singleValue;
    }

    @Override
    public void beginPrimitive(final int tag, final int nContentLength) {
        if(!inConstructed) {
            throw new CodecException("Received beginPrimitive event while "
                + "expecting beginConstructed.");
        }

        if(inPrimitive) { // this is an illegal state
            throw new CodecException(
                "Unexpected unexpected beginPrimitive event.");
        }

        // hasValue is set only when a primitive ends. An overlapping begin is therefore caught by
        // the inPrimitive check above, and a second value by this one.
        if(singleValue) {

            if(hasValue) {
                throw new CodecException("Received unexpected extra primitive "
                    + "value.");
            }
        }

        next.beginPrimitive(tag, nContentLength);

        inPrimitive = true;
    }

    @Override
    public void updatePrimitiveContent(final ByteBuffer data) {
        if(!inConstructed) {
            throw new CodecException("Received updatePrimitiveContent event "
                + "while expecting beginConstructed.");
        }

        if(!inPrimitive) {
            throw new CodecException("Received updatePrimitiveContent event "
                + "without a previous corresponding beginPrimitive event.");
        }

        next.updatePrimitiveContent(data);
    }

    @Override
    public void endPrimitive() {
        if(!inConstructed) {
            throw new CodecException("Received endPrimitive event while "
                + "expecting beginConstructed for explicit tag.");
        }

        if(!inPrimitive) {
            throw new CodecException("Received endPrimitive event without a "
                + "previous corresponding beginPrimitive event.");
        }

        next.endPrimitive();

        inPrimitive = false;
        hasValue = true;
    }

    @Override
    public void primitive(final int tag, final ByteBuffer data) {
        if(!inConstructed) {
            throw new CodecException("Received primitive event while "
                + "expecting beginConstructed for explicit tag.");
        }

        if(singleValue) {

            if(hasValue) {
                throw new CodecException("Received unexpected extra primitive "
                    + "value.");

            }
        }

        // A complete primitive counts as a value at once, since there is no open primitive state
        // to track.
        next.primitive(tag, data);
        hasValue = true;
    }

    @Override
    public WriteTarget beginConstructed(final int tag, final long nContentLength) {
        // Inside the wrapper, any constructed value counts as one whole value. A WriteTarget over
        // next is returned instead of forwarding the event to next.
        if(inConstructed) {

            if(singleValue) {

                if(hasValue) {
                    throw new CodecException("Received unexpected extra "
                        + "constructed value.");

                }
            }

            hasValue = true;
            return new WriteTarget(next);
        }

        // The first constructed event must be the explicit tag itself. It is consumed here and is
        // never passed to next.
        if(tag != explicitTag) {
            throw new CodecException(
                "Actual tag does not match expected explicit tag. "
                + "(expected: "
                + Asn1Codec.tagToString(explicitTag)
                + ", was: "
                + Asn1Codec.tagToString(tag)
                + ")");
        }

        inConstructed = true;

        // Null means no output selection, so the wrapper's contents keep arriving at this handler.
        return null;
    }

    @Override
    public void endConstructed() {
        if(!inConstructed) {
            throw new CodecException("Received endConstructed event while "
                + "expecting beginConstructed for explicit tag.");
        }

        if(inPrimitive) {
            throw new CodecException("Missing endPrimitive event.");
        }

        // An empty wrapper is rejected only in single-value mode. Otherwise zero values are
        // allowed.
        if(singleValue && !hasValue) {
            throw new CodecException(
                "Constructed value had no content.");
        }

        // Resetting both flags lets the same handler accept another explicitly tagged value
        // afterwards.
        inConstructed = false;
        hasValue = false;
    }
}

/*
 * Base for TlvWriter implementations that accept only some events. Each method throws a
 * CodecException naming its event, so a subclass overrides just the events it handles, and any
 * other event fails at once instead of being dropped.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Adapter for {@link TlvWriter}: every event that a subclass does not
 * handle is rejected.
 */
public abstract class AsnEventSink implements TlvWriter {

    public void beginPrimitive(int tag, int length) {
        throw unexpected("beginPrimitive");
    }

    public void updatePrimitiveContent(ByteBuffer content) {
        throw unexpected("updatePrimitiveContent");
    }

    public void endPrimitive() {
        throw unexpected("endPrimitive");
    }

    public void primitive(int tag, ByteBuffer content) {
        throw unexpected("primitive");
    }

    /**
     * A subclass that accepts constructed values must override this to supply its own WriteTarget.
     */
    public WriteTarget beginConstructed(int tag, long length) {
        throw unexpected("beginConstructed");
    }

    public void endConstructed() {
        throw unexpected("endConstructed");
    }

    public void preEncoded(ByteBuffer encoded) {
        throw unexpected("preEncoded");
    }

    /**
     * Builds but does not throw the exception, so each caller writes throw; e.g. the message reads
     * "Unexpected endPrimitive event."
     */
    private CodecException unexpected(String event) {
        return new CodecException("Unexpected " + event + " event.");
    }
}

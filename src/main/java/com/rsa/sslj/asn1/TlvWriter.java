package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

/**
 * Receives the events of a BER encoding: handlers of the decoder
 * ({@link BerDecodingChannel}) and the BER writer ({@link LengthUtils}) alike.
 * Tags are in the form made by {@link Asn1Codec#makeTag(int, int)}; a length
 * of -1 means indefinite.
 */
public interface TlvWriter {

    /** Starts a primitive whose content follows in pieces. */
    void beginPrimitive(int tag, int length);

    /** Gives the next piece of the current primitive's content. */
    void updatePrimitiveContent(ByteBuffer content);

    /** Ends the primitive started by {@link #beginPrimitive(int, int)}. */
    void endPrimitive();

    /** Gives a whole primitive. */
    void primitive(int tag, ByteBuffer content);

    /**
     * Starts a constructed value.
     *
     * @return where its content should go, or <code>null</code> to keep
     * sending it to this handler.
     */
    WriteTarget beginConstructed(int tag, long length);

    /** Ends the current constructed value. */
    void endConstructed();

    /** Gives octets that are already BER encoded. */
    void preEncoded(ByteBuffer encoded);
}

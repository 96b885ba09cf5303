/*
 * Discards all encoding output: every TlvWriter method is empty and beginConstructed returns no
 * target, so the single shared instance serves wherever a writer is required but nothing should be
 * written.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class NullEncodingSink implements TlvWriter {

    public static final NullEncodingSink INSTANCE = new NullEncodingSink();

    private NullEncodingSink() {}

    public void beginPrimitive(int type, int contentLength) {}

    public void updatePrimitiveContent(ByteBuffer content) {}

    public void endPrimitive() {}

    public void primitive(int type, ByteBuffer content) {}

    public WriteTarget beginConstructed(int type, long limit) {
        return null;
    }

    public void endConstructed() {}

    public void preEncoded(ByteBuffer content) {}

}

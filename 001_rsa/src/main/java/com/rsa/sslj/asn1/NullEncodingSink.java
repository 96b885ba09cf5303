package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class NullEncodingSink implements TlvWriter {

    public static final NullEncodingSink INSTANCE = new NullEncodingSink();

    private NullEncodingSink() {}

    public void onLengthHint(int type, int contentLength) {}

    public void onData(ByteBuffer content) {}

    public void onStart() {}

    public void onChunk(int type, ByteBuffer content) {}

    public WriteTarget onValue(int type, long limit) {
        return null;
    }

    public void onEnd() {}

    public void onTrailer(ByteBuffer content) {}

}

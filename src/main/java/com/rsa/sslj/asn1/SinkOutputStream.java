/*
 * Adapts an SslSocketImpl to OutputStream, so that bulk writes and close go straight to the
 * socket.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.OutputStream;

final class SinkOutputStream extends OutputStream {
    private final SslSocketImpl sink;
    private final byte[] singleByte = new byte[1];

    SinkOutputStream(SslSocketImpl sink) {
        this.sink = sink;
    }

    @Override
    public void close() throws IOException {
        this.sink.close();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.sink.write(buffer, offset, length);
    }

    @Override
    public synchronized void write(int value) throws IOException {
        this.singleByte[0] = (byte)value;
        this.write(this.singleByte);
    }
}

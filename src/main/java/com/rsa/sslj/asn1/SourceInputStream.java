/*
 * Adapts an SslSocketImpl to InputStream, passing bulk reads, available and close straight to the
 * socket, while single-byte reads go through a reused one-byte array.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.io.InputStream;

final class SourceInputStream extends InputStream {
    private final SslSocketImpl source;
    private final byte[] singleByte = new byte[1];

    SourceInputStream(SslSocketImpl source) {
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return this.source.read(buffer, offset, length);
    }

    @Override
    public synchronized int read() throws IOException {
        int count = this.read(this.singleByte);
        // A count of zero or less is reported as end of stream. Masking with 255 maps a signed
        // byte into 0..255, so byte -1 becomes 255 and cannot be mistaken for end of stream.
        return count <= 0 ? -1 : this.singleByte[0] & 255;
    }

    @Override
    public int available() throws IOException {
        return this.source.available();
    }
}

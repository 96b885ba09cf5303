/*
 * Handles a message with an empty body whose header length is zero, so reading and writing touch
 * only the header. Only reading also calls setConstructed, which here just logs the direction when
 * verbose debugging is on.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

public class HelloRequest extends BaseType {
    HelloRequest() {
        this.setLength(0);
    }

    @Override
    public int getUniversalTagNumber() {
        return 0;
    }

    public void readFrom(ByteBuffer buffer) {
        this.readHeader(buffer);
        this.setConstructed(true);
    }

    public void writeTo(ByteBuffer buffer) {
        this.writeHeader(buffer);
    }

    @Override
    public void setConstructed(boolean read) {
        if (Debug.verbose) {
            Debug.println((read ? "***READ " : "***WRITE ") + "HelloRequest");
        }

    }
}

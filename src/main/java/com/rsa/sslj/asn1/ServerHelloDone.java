package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * This message contains no fields. This is simply a header.
 * 
 */
public class ServerHelloDone extends BaseType {

    /* package */ServerHelloDone() {
    }

    @Override
    public int getUniversalTagNumber() {
        return 14;
    }

    public void readFrom(ByteBuffer buffer) {
        readHeader(buffer);
        // Here setConstructed(true) only writes the "***READ" debug line; the message has no body
        // to parse beyond the header.
        setConstructed(true);
    }

    public void writeTo(ByteBuffer buffer) {
        // The message has no fields, so the length is forced to zero and only the header is
        // written.
        setLength(0);
        writeHeader(buffer);
    }

    /**
     * Writes a debug log entry for this message when verbose debugging is on.
     */
    @Override
    public void setConstructed(boolean received) {
        if (Debug.verbose) {
            Debug.println((received ? "***READ " : "***WRITE ") + "ServerHelloDone");
        }
    }
}

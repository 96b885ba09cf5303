/*
 * Handles a handshake message of type 0 that has no body: parsing only reads the header and
 * writing only emits the header, with verbose debug logging.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

public class HelloRequestMessage extends HandshakeMessageBase {

    /**
     * Instantiates a new hello request message.
     */
    HelloRequestMessage() {
        setType(0);
    }

    /** {@inheritDoc} */
    public int getType() {
        return 0;
    }

    /** {@inheritDoc} */
    public void parseBody(ByteBuffer buffer) {
        super.readHeader(buffer);
        // Passes true so the verbose log line is prefixed "***READ ", marking this as incoming
        // data.
        printDebug(true);
    }

    /** {@inheritDoc} */
    public void writeBody(ByteBuffer buffer) {
        writeHeader(buffer);
    }

    /** {@inheritDoc} */
    public void printDebug(boolean read) {
        if (Debug.isVerbose()) {
            String see = read ? "***READ " : "***WRITE ";
            Debug.println(see + "HelloRequest");
        }
    }
}

package com.rsa.sslj.tls;

import java.nio.ByteBuffer;

public class HelloRequestMessage extends HandshakeMessage
{
//
// TLS message class to encapsulate HelloRequest messages.
//

    HelloRequestMessage ( ) {
	super( );
	// Handshake type 0 is hello_request in TLS, which has an empty body.
	setHandshakeType(0);
    }


//
// Return the non-header length for this message, i.e. what would be
// found in the length field of the message header. (0 for hello_request)
//
    public int getLength ( ) { return 0; }


//
// Read the contents of this handshake message from the indicated buffer,
// which is assumed to be configured to the correct value. This message
// only needs to read the header from the buffer.
//
    public void readFrom(ByteBuffer buffer) {
	// Only the four-byte header is read because the body is empty.
	readHeader(buffer);
	logMessage(true);
    }


//
// Write the contents of this handshake message to the designated output
// byte buffer. The buffer is assumed to be positioned at the next position
// where the message contents are to be written.
//
    public void writeTo(ByteBuffer buffer) { writeHeader(buffer); }


//
// Assist in tracing of normal messages.
//
    public void logMessage(boolean recv) {
	if( SslDebug.handshakeTrace ) {
	    String msg = recv ? "***READ " : "***WRITE ";
	    SslDebug.log(msg + "HelloRequest");
	}
    }
}

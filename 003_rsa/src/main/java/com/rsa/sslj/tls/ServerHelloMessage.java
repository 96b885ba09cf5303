/*
 * Builds, writes and parses the ServerHello handshake message, type 2. The server-side constructor
 * generates the random, stores the session ID and chosen cipher suite, pre-encodes any extensions
 * into one byte array and sets the message length. write emits version, 32-byte random,
 * length-prefixed session ID, cipher suite, a zero compression byte and, above SSLv3, the
 * extensions vector. read parses the same layout and hands any trailing bytes to readKeyMap when
 * the version is above SSLv3.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

public class ServerHelloMessage extends BaseHelloMessage
{
	private byte[] cipherSuite;
	private int version;
	private byte[] extensions;


	ServerHelloMessage()
	{
		// Intentionally empty.
	}

	/**
	 * Creates a ServerHello. This constructor should be called on the server
	 * side.
	 * 
	 * @param version
	 *            the protocol version
	 * @param rnd -
	 *            the server's random data
	 * @param cipherSuite
	 *            the cipher suite selected by the server
	 */
	ServerHelloMessage(int version, SecureRandom rnd, byte[] sessionId,
			byte[] cipherSuite, List exms)
	{
		this.version = version;
		generateRandom(rnd);
		this.sessionId = ArrayCopies.cloneBytes(sessionId);
		this.cipherSuite = ArrayCopies.cloneBytes(cipherSuite);
				
		int extsLen = encodeExtensions(exms);
		// 2 version + 32 random + 1 session-ID length + ID + 2 suite + 1 compression + extsLen; a
		// 32-byte ID with no extensions gives 70.
		setMessageLength(2 + 32 + 1 + sessionId.length + 2 + 1 + extsLen);
	}
	
	/**
	 * Sums each extension's encoded length to size the buffer exactly, then writes them in list
	 * order. Returns 0 and leaves extensions null for a null list or when nothing was written;
	 * otherwise returns the written size plus 2 for the length prefix that writeVector16 adds.
	 */
	private int encodeExtensions(List exms)
    {       
        if(exms != null)
        {
        	int minLen=0;
        	Iterator exitr = exms.iterator();
        	while(exitr.hasNext())
        		minLen +=((TlsMessage)exitr.next()).getEncodedLength();
        	
        	ByteBuffer tmp = ByteBuffer.allocate(minLen);
        	
        	exitr = exms.iterator();
        	while(exitr.hasNext())
        		((TlsMessage)exitr.next()).write(tmp);
        	
            int es = tmp.position();
            if (es == 0)
            	return 0;
            
            tmp.rewind();
            
            // The whole backing array, whose size is the summed length.
            extensions = tmp.array();
			
			// 2 bytes for the extensions length prefix
			return es + 2;
        }
        return 0;
    }

	/**
	 * @return the cipher suite selected by the server
	 */
	byte[] getCipherSuite()
	{
		return cipherSuite;
	}

	public int getType()
	{
		// handshake type server_hello
		return 2;
	}
	
	public int getVersion()
	{
		return this.version;
	}

	public void read(ByteBuffer buf)
	{
		readHeader(buf);
		this.version = TlsCodec.readUint16(buf);
		this.random = new byte[32];
		buf.get(random, 0, random.length);
		// A single length byte comes before the session ID bytes.
		int len = buf.get();
		sessionId = new byte[len];
		buf.get(sessionId, 0, sessionId.length);
		cipherSuite = new byte[2];
		buf.get(cipherSuite, 0, cipherSuite.length);
		// compression method
		buf.get(); 
				
		// Trailing bytes after the compression byte are treated as extensions only above SSLv3.
		if(buf.hasRemaining() && (this.version > ProtocolVersion.SSL_V3.getCode()))
		{
			readKeyMap(buf);
		}
		
		logMessage(true);
	}

	public void write(ByteBuffer buf)
	{
		writeHeader(buf);
		TlsCodec.writeUint16(buf, this.version);
		buf.put(random, 0, random.length);
		buf.put((byte) sessionId.length);
		buf.put(sessionId, 0, sessionId.length);
		buf.put(cipherSuite, 0, cipherSuite.length);

		// compression method
		buf.put((byte) 0); 
		
		if(extensions != null && (this.version > ProtocolVersion.SSL_V3.getCode()))
			TlsCodec.writeVector16(buf,extensions);
	}

	public void logMessage(boolean readMessage)
	{
		if (SslDebug.handshakeTrace)
		{
			String prefix = readMessage ? "***READ " : "***WRITE ";
			SslDebug.log(prefix + "ServerHello");
			SslDebug.log("ProtocolVersion: " + ProtocolVersion.fromCode(this.version));
			SslDebug.logBytes("Server Random", random, true);
			SslDebug.logBytes("Session ID", sessionId, true);
			SslDebug.log("Cipher Suite: " + CipherSuite2.fromCode(cipherSuite).getName());
			if(this.extensions != null)
				SslDebug.logBytes("Extensions",this.extensions,true);
		}
	}

}

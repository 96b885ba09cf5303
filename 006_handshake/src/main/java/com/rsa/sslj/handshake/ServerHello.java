/*
 * Holds a ServerHello message: the version, 32-byte random, session id, two cipher-suite bytes, a
 * zero compression byte and optional extensions. The sending constructor copies its inputs and
 * precomputes the body length, including any encoded extensions. read parses received bytes into
 * the same fields, and write emits them in wire order.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayUtil;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.List;

public class ServerHello extends ExtendableHandshakeMessage {
	private int version;

	private byte[] cipherSuiteBytes;

	private byte[] extensionBytes;

	ServerHello() {
		
	}
	
	ServerHello(int version, byte[] sessionIdRemote, byte[] cipherSuites, List extensions,	byte[] serverRandom) {
		this.version = version;
		this.random = ArrayUtil.copy(serverRandom);
		this.sessionId = ArrayUtil.copy(sessionIdRemote);
		cipherSuiteBytes = ArrayUtil.copy(cipherSuites);
		// Counts version, random, id length byte, id, suite and compression bytes; a 32-byte
		// session id gives 70 before extensions.
		int length = 2 + 32 + 1 + sessionId.length + 2 + 1;
		if (extensions != null) {
			int extLength = encodeExtensions(extensions);
			if (extLength > 0)
				length += extLength;
		}
		setLength(length);
	}

	/**
	 * Writes all extensions into one buffer kept as extensionBytes and returns their length plus
	 * the 2-byte length prefix. For example, extensions encoding 5 bytes in total add 7. An empty
	 * or zero-length result returns 0 and leaves extensionBytes null, so write then omits the
	 * extensions block.
	 */
	private int encodeExtensions(List extensions) {
		if (extensions == null || extensions.size() <= 0)
			return 0;
		
		int len = 0;
		
		for (ExtensionValue ext : (List<ExtensionValue>) extensions)
			len += ext.getEncodedLength();
		
		ByteBuffer buf = ByteBuffer.allocate(len);
		
		for (ExtensionValue ext : (List<ExtensionValue>) extensions)
			ext.write(buf);
		
		len = buf.position();
		if (len == 0)
			return 0;
		
		buf.rewind();
		extensionBytes = buf.array();

		return len + 2;
	}

	byte[] getCipherSuite()
    {
        return cipherSuiteBytes;
    }

	@Override
	public int getType() {
		return 2;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public void read(ByteBuffer buf) {
		readHeader(buf);

		version = HandshakeIo.readUint16(buf);
		random = new byte[32];
		buf.get(random, 0, random.length);
		int sessIdLen = buf.get() & 0xff;
		// Session ids longer than 32 bytes are rejected before the array is allocated.
		if (sessIdLen > 32) {
			throw new CodedException("Invalid session id length in ServerHello: " + sessIdLen, 47);
		}
		sessionId = new byte[sessIdLen];
		buf.get(sessionId, 0, sessionId.length);
		cipherSuiteBytes = new byte[2];
		buf.get(cipherSuiteBytes, 0, cipherSuiteBytes.length);
		// The compression byte is read and discarded, and any bytes left after it are parsed as
		// extensions.
		buf.get(); // compression method
		// now if there is more data in the buffer it must be extensions
		if (buf.hasRemaining())
			readExtensions(buf);
		
		log(true);
	}


	@Override
	public void write(ByteBuffer buf) {
		writeHeader(buf);
		HandshakeIo.writeUint16(buf, version);
		buf.put(random, 0, random.length);
		buf.put((byte) sessionId.length);
		buf.put(sessionId, 0, sessionId.length);
		buf.put(cipherSuiteBytes, 0, cipherSuiteBytes.length);
		// compression (no compression means: 0x00)
		buf.put((byte) 0);
		// Extensions are written with a 2-byte length prefix only when encodeExtensions produced
		// bytes.
		if (extensionBytes != null)
			HandshakeIo.writeOpaque16(buf, extensionBytes);
		
	}

	@Override
	public void log(boolean readMsg) {
		if (Debug.isVerbose()) {
			Debug.println("***" + (readMsg ? "READ " : "WRITE ") + "ServerHello");
			Debug.println("ProtocolVersion: " +  ProtocolVersion.fromValue(version));
			Debug.println("Server Random", random, true);
			Debug.println("Session ID", sessionId, true);
			Debug.println("Cipher Suite: " + CipherSuite2.fromBytes(cipherSuiteBytes).getName());
			if (extensionBytes != null) {
				Debug.println("Extensions", extensionBytes, true);
			}
		}
	}

}

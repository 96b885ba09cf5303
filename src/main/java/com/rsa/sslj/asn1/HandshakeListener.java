/*
 * Callback interface through which a handshake hands tasks, cipher and key changes, the negotiated
 * version and fragment limit, outgoing messages and alerts to its owner, and asks whether
 * renegotiation is permitted.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

public interface HandshakeListener {
	void post(Runnable task);

	void setReadCipher(CipherSuite3 suite, SecretKey cipherKey, byte[] iv, SecretKey macKey, boolean macFlag);

	void setWriteCipher(CipherSuite3 suite, SecretKey cipherKey, byte[] iv, SecretKey macKey, boolean macFlag);

	void setProtocolVersion(ProtocolVersion version);

	void setMaxFragmentLength(int size);

	void sendMessage(int contentType, ByteBuffer message);

	void sendAlert(int level, int description);

	boolean isRenegotiationAllowed();
}

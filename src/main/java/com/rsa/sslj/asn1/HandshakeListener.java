package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

public interface HandshakeListener {
	void post(Runnable actionAfterConnectionCompleted);

	void onClientKeys(CipherSuite3 suite, SecretKey clientWriteKey, byte[] clientWriteIV, SecretKey serverWriteKey, boolean secure);

	void onServerKeys(CipherSuite3 suite, SecretKey serverWriteKey, byte[] serverWriteIV, SecretKey clientWriteKey, boolean secure);

	void onHandshakeMessage(ProtocolVersion version);

	void onAlert(int level);

	void onData(int status, ByteBuffer buf);

	void onStateChange(int currentState, int nextState);

	boolean isRenegotiationAllowed();
}

/*
 * Base for client key exchange messages, which have TLS handshake type 16.
 */
package com.rsa.sslj.asn1;

public abstract class KeyExchangeMessage extends HandshakeMessageBase {
	
	@Override
	public int getHandshakeType() {
		return 16;
	}
	
}

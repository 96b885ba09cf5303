package com.rsa.sslj.handshake;

/**
 * Base class for ClientKeyExchange handshake messages.
 */
public abstract class KeyExchangeMessage extends HandshakeMessage {
    /**
     * @return 16, the ClientKeyExchange handshake type
     */
    @Override
    public int getHandshakeType() {
        // Same value for every subclass unless one overrides this method.
        return 16;
    }
}

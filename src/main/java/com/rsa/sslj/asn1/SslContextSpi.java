/*
 * Creates SSL engines for an initialised context, each around a new record layer bound to this
 * context; both methods throw IllegalStateException before initialisation.
 */
package com.rsa.sslj.asn1;

import javax.net.ssl.SSLEngine;

public class SslContextSpi extends SslContextImpl {
    public SslContextSpi(CryptoContext cryptoContext) {
        super(cryptoContext);
    }

    protected SSLEngine engineCreateSSLEngine() {
        if (!this.initialized) {
            throw new IllegalStateException("SSLContext not initialized");
        } else {
            return new SslEngineImpl(new RecordLayer(this));
        }
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        if (!this.initialized) {
            throw new IllegalStateException("SSLContext not initialized");
        } else {
            RecordLayer recordLayer = new RecordLayer(this);
            // Host and port are recorded on the record layer before the engine is built around it.
            recordLayer.setPeer(host, port);
            return new SslEngineImpl(recordLayer);
        }
    }
}

/*
 * Creates SSL engines from an initialized configuration, each backed by its own new EngineState;
 * the peer variant also records the host and port.
 */
package com.rsa.sslj.tls;

import javax.net.ssl.SSLEngine;

public class SslContextImpl extends SslConfig
{
	public SslContextImpl(JsseFipsConfig paramConfig)
	{
		super(paramConfig);
	}

	protected SSLEngine createEngine()
	{
		// The initialized flag comes from SslConfig; asking for an engine before it is set fails.
		if (!this.initialized) 
		{
			throw new IllegalStateException("SSLContext not initialized");
		}

		EngineState egnState = new EngineState(this);
		return new TlsSSLEngine(egnState);
	}

	protected SSLEngine createPeerEngine(String peerHost, int peerPort)
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("SSLContext not initialized");
		}

		EngineState engineState = new EngineState(this);
		engineState.setPeer(peerHost, peerPort);
		return new TlsSSLEngine(engineState);
	}
}

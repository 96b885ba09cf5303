/*
 * Holds the fields of one cached session exactly as given to the constructor and hands them back
 * through getters. The byte and certificate arrays are stored and returned by reference, so the
 * caller and the session share them.
 */
package com.rsa.ssl;

import com.rsa.certj.cert.X509Certificate;

/**
 * A session of the older API, as put into and taken from the session cache
 * of the bridge.
 */
public class SSLSession
{
    private final byte[] id;
    private final String host;
    private final int port;
    private final byte[] masterSecret;
    private final CipherSuite cipherSuite;
    private final X509Certificate[] serverCerts;
    private final X509Certificate[] clientCerts;
    private final int version;

    public SSLSession(byte[] id, String host, int port, long creationTime, byte[] masterSecret,
                      CipherSuite cipherSuite, X509Certificate[] serverCerts,
                      X509Certificate[] clientCerts, SSLParams params, int version)
    {
        this.id = id;
        this.host = host;
        this.port = port;
        this.masterSecret = masterSecret;
        this.cipherSuite = cipherSuite;
        this.serverCerts = serverCerts;
        this.clientCerts = clientCerts;
        this.version = version;
    }

    public byte[] getID()
    {
        return id;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Returns the stored array itself, so a change made through it alters the session's secret.
     */
    public byte[] getMasterSecret()
    {
        return masterSecret;
    }

    public CipherSuite getNegotiatedCipehrSuite()
    {
        return cipherSuite;
    }

    public X509Certificate[] getServerCertChain()
    {
        return serverCerts;
    }

    public X509Certificate[] getClientCertChain()
    {
        return clientCerts;
    }

    /**
     * Returns the protocol version code, such as 0x0303 for TLS 1.2.
     */
    public int getVersion()
    {
        // The major version sits in the high byte and the minor in the low byte; e.g. 0x0301 is
        // TLS 1.0.
        return version;
    }
}

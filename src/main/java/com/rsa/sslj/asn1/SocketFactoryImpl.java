/*
 * Creates sockets that all share one SslContextImpl, and reports cipher suite names filtered by
 * the context's FIPS and Suite B mode flags, which are read afresh on each call.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.ByteUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

final class SocketFactoryImpl extends SSLSocketFactory
{
  private SslContextImpl socketConfig;

  SocketFactoryImpl(SslContextImpl config)
  {
    this.socketConfig = config;
  }

  public String[] getDefaultCipherSuites() {
    // Default suites come from getSupportedForMode and the supported list from getCandidates, so
    // the two lists can differ.
    return ByteUtil.toStringArray(CipherSuite3.getSupportedForMode(this.socketConfig.getConfig().fipsMode, this.socketConfig.getConfig().suiteBMode));
  }

  public String[] getSupportedCipherSuites() {
    return ByteUtil.toStringArray(CipherSuite3.getCandidates(this.socketConfig.getConfig().fipsMode, this.socketConfig.getConfig().suiteBMode));
  }

  public Socket createSocket() throws IOException {
    return new SslSocketImpl2(this.socketConfig);
  }

  public Socket createSocket(String host, int port) throws IOException {
    // Host names are resolved here with InetAddress.getByName, which throws UnknownHostException,
    // an IOException, when a name cannot be resolved.
    return new SslSocketImpl2(this.socketConfig, InetAddress.getByName(host), port);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return new SslSocketImpl2(this.socketConfig, host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    return new SslSocketImpl2(this.socketConfig, InetAddress.getByName(host), port, localHost, localPort);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException
  {
    return new SslSocketImpl2(this.socketConfig, address, port, localAddr, localPort);
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    // Layers the protocol over an already connected socket; host, port and autoClose are passed
    // through unchanged.
    return new SslSocketImpl2(this.socketConfig, s, host, port, autoClose);
  }
}

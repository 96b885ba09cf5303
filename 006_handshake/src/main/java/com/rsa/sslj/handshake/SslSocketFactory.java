package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SuiteNames;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

final class SslSocketFactory extends SSLSocketFactory
{
  private ServerContext socketConfig;

  SslSocketFactory(ServerContext config)
  {
    this.socketConfig = config;
  }

  public String[] getDefaultCipherSuites() {
    return SuiteNames.toArray(CipherSuite2.getDefaultSuites(this.socketConfig.getSuiteSettings().suiteSelection, this.socketConfig.getSuiteSettings().suiteRestriction));
  }

  public String[] getSupportedCipherSuites() {
    return SuiteNames.toArray(CipherSuite2.getSupportedSuites(this.socketConfig.getSuiteSettings().suiteSelection, this.socketConfig.getSuiteSettings().suiteRestriction));
  }

  public Socket createSocket() throws IOException {
    return new SslSocketImpl(this.socketConfig);
  }

  public Socket createSocket(String host, int port) throws IOException {
    return new SslSocketImpl(this.socketConfig, InetAddress.getByName(host), port);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return new SslSocketImpl(this.socketConfig, host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    return new SslSocketImpl(this.socketConfig, InetAddress.getByName(host), port, localHost, localPort);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException
  {
    return new SslSocketImpl(this.socketConfig, address, port, localAddr, localPort);
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    return new SslSocketImpl(this.socketConfig, s, host, port, autoClose);
  }
}

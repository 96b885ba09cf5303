package com.rsa.sslj.context;

import com.rsa.jsse.engine.util.CipherSuiteNames;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Factory for creating {@link ContextSocket ContextSockets}.
 */
final class ContextSocketFactory extends SSLSocketFactory {

  /**
   * Factory wide loader.
   */
  private TrustManagerLoader manager;

  /**
   * Create a factory with a specific loader.
   * @param manager the loader
   */
  ContextSocketFactory(TrustManagerLoader manager) {
    // Every socket made by this factory shares this loader, and the cipher suite lists are read
    // from its settings.
    this.manager = manager;
  }

  /**
   * Get the list of default cipher suites.
   * @return The names of the default cipher suites.
   */
  @Override
  public String[] getDefaultCipherSuites() {
    // The settings are read on every call, so a change to suiteMode or suiteOptions shows in later
    // calls.
    return CipherSuiteNames.toNames(CipherSuite.getDefaultSuites(
        manager.getSettings().suiteMode, manager.getSettings().suiteOptions));
  }

  /**
   * Get the list of supported cipher suites (the list from which a subset
   * may be selected for inclusion in the default suite list).
   * @return The names of the supported cipher suites.
   */
  @Override
  public String[] getSupportedCipherSuites() {
    return CipherSuiteNames.toNames(CipherSuite.getSupportedSuites(
        manager.getSettings().suiteMode, manager.getSettings().suiteOptions));
  }

  /**
   * Create a client socket with no connection
   * @return The new socket.
   * @throws java.io.IOException when a create error occurs.
   */
  @Override
  public Socket createSocket() throws IOException {
    // The socket is returned unconnected; the caller connects it later.
    return new ContextSocket(manager);
  }

  /**
   * Create a client socket with the given target host and port.
   *
   * @param host The target host.
   * @param port The target port.
   * @return The new socket.
   * @throws java.io.IOException when a create error occurs.
   */
  @Override
  public Socket createSocket(String host, int port) throws IOException {
    // The host name is resolved here, so an unknown host throws UnknownHostException, an
    // IOException, before any socket exists.
    return new ContextSocket(manager, InetAddress.getByName(host), port);
  }

  /**
   * Create a client socket with the given target InetAddress and port.
   *
   * @param address the InetAddress for the target.
   * @param port the target port.
   * @return The new socket.
   * @throws java.io.IOException when a create error occurs.
   */
  @Override
  public Socket createSocket(InetAddress address, int port)
    throws IOException
  {
    return new ContextSocket(manager, address, port);
  }

  /**
   * Create a client socket with the given target host and port, bound to
   * the given local network interface and port.
   *
   * @param host the target host.
   * @param port the target port.
   * @param localHost the local network interface to bind the socket to.
   * @param localPort the local port to bind the socket to.
   * @return The new socket.
   * @throws java.io.IOException when a create error occurs.
   */
  @Override
  public Socket createSocket(
    String host,
    int port,
    InetAddress localHost,
    int localPort) throws IOException
  {
    // The name is resolved before the local bind, so a lookup failure leaves no socket behind.
    return new ContextSocket(manager, InetAddress.getByName(host),
        port, localHost, localPort);
  }

  /**
   * Create a client socket with the given target InetAddress and port,
   * bound to the given local network interface and port.
   *
   * @param address the InetAddress for the target.
   * @param port the target port.
   * @param localAddress the local network interface to bind the socket to.
   * @param localPort the local port to bind the socket to.
   * @return The new socket.
   * @throws java.io.IOException when a create error occurs.
   */
  @Override
  public Socket createSocket(InetAddress address, int port,
    InetAddress localAddress, int localPort) throws IOException
  {
    return new ContextSocket(manager, address, port,
        localAddress, localPort);
  }

  /**
   * Create a socket layered over an existing connected socket.
   *
   * @param s The existing socket
   * @param peerHost the hostname of the peer.
   * @param port the port of the peer.
   * @param autoClose whether the underlying socket is closed when the
   *            returned socket is closed.
   * @return The new socket.
   * @throws java.io.IOException when a create error occurs.
   */
  @Override
  public Socket createSocket(Socket s, String peerHost, int port,
    boolean autoClose) throws IOException
  {
    // The peer host name is passed through unresolved. autoClose decides whether closing the new
    // socket also closes s.
    return new ContextSocket(manager, s, peerHost, port, autoClose);
  }
}

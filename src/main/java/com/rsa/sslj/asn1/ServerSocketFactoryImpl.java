package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.ByteUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Java Secure Sockets Engine ServerSocket Factory.
 * A class extending javax.net.ssl.SSLServerSocketFactory to provide a
 * server socket factory based on the JSSE implementation.
 */
final class ServerSocketFactoryImpl extends SSLServerSocketFactory {

  private SslContextImpl state;

  /**
   * Constructs a server socket factory referencing the given state.
   *
   * @param state the state to reference.
   */
  ServerSocketFactoryImpl(SslContextImpl state) {
    this.state = state;
  }

  /**
   * Gets the names of the default cipher suites.
   *
   * @return the names of the default cipher suites.
   */
  public String[] getDefaultCipherSuites() {
    return ByteUtil.toStringArray( CipherSuite3.getSupportedForMode(
        state.getConfig().fipsMode, state.getConfig().suiteBMode ) );
  }

  /**
   * Gets the names of the supported cipher suites.
   *
   * @return the names of the supported cipher suites.
   */
  public String[] getSupportedCipherSuites() {
    return ByteUtil.toStringArray( CipherSuite3.getCandidates(
        state.getConfig().fipsMode, state.getConfig().suiteBMode ) );
  }

  /**
   * Creates a server socket.
   *
   * @see java.net.ServerSocket
   * @return a new unbound server socket instance.
   * @throws IOException if a socket cannot be created.
   */
  public ServerSocket createServerSocket() throws IOException {
    return new SSLServerSocket2( state );
  }

  /**
   * Creates a server socket that is bound to a specified port.
   *
   * @see java.net.ServerSocket
   * @param port the port number to use.
   * @return a new server socket instance.
   * @throws IOException if a socket cannot be created.
   */
  public ServerSocket createServerSocket( int port ) throws IOException {
    return new SSLServerSocket2( state, port );
  }

  /**
   * Creates a server socket that is bound to a specified port.
   *
   * @see java.net.ServerSocket
   * @param port the port number to use.
   * @param backlog the maximum number of pending client requests to queue.
   * @return a new server socket instance.
   * @throws IOException if a socket cannot be created.
   */
  public ServerSocket createServerSocket( int port, int backlog ) throws IOException {
    return new SSLServerSocket2( state, port, backlog );
  }

  /**
   * Creates a server socket that is bound to a specified port and address.
   *
   * @see java.net.ServerSocket
   * @param port the port number to use.
   * @param backlog the maximum number of pending client requests to queue.
   * @param address the inet address to whose connections the socket will be bound.
   * @return a new server socket instance.
   * @throws IOException if a socket cannot be created.
   */
  public ServerSocket createServerSocket( int port, int backlog,
                                          InetAddress address ) throws IOException {
      return new SSLServerSocket2( state, port, backlog, address );
  }

}

package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.CollectionUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Java Secure Sockets Engine ServerSocket Factory.
 * A class extending javax.net.ssl.SSLServerSocketFactory to provide a
 * server socket factory based on the JSSE implementation.
 */
final class EngineServerSocketFactory extends SSLServerSocketFactory {

  private ConnectionContext state;

  /**
   * Constructs a server socket factory referencing the given state.
   *
   * @param state the state to reference.
   */
  EngineServerSocketFactory(ConnectionContext state) {
    this.state = state;
  }

  /**
   * Gets the names of the default cipher suites.
   *
   * @return the names of the default cipher suites.
   */
  public String[] getDefaultCipherSuites() {
    return CollectionUtil.toStringArray( CipherSuite2.defaultSuites(
        state.getModes().fipsMode, state.getModes().suiteBMode ) );
  }

  /**
   * Gets the names of the supported cipher suites.
   *
   * @return the names of the supported cipher suites.
   */
  public String[] getSupportedCipherSuites() {
    return CollectionUtil.toStringArray( CipherSuite2.supportedSuites(
        state.getModes().fipsMode, state.getModes().suiteBMode ) );
  }

  /**
   * Creates a server socket.
   *
   * @see java.net.ServerSocket
   * @return a new unbound server socket instance.
   * @throws IOException if a socket cannot be created.
   */
  public ServerSocket createServerSocket() throws IOException {
    return new EngineServerSocket( state );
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
    return new EngineServerSocket( state, port );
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
    return new EngineServerSocket( state, port, backlog );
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
      return new EngineServerSocket( state, port, backlog, address );
  }

}

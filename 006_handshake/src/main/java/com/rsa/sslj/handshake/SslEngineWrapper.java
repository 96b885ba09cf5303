package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Connection engine wrapper.
 * An implementation of the javax.net.ssl.SSLEngine interface.
 */
public final class SslEngineWrapper extends SSLEngine {

  private static final Map STATUS_MAP = buildStatusMap();

  private static final Map HANDSHAKE_STATUS_MAP = buildHandshakeStatusMap();

  /**
   * The underlying SSL connection state.
   */
  private SSLEngineConnection state;

  /**
   * Initialized just the state.
   * To be used internally only.
   */
  public SslEngineWrapper(SSLEngineConnection state) {
    super(state.getPeerHost(), state.getPeerPort());
    this.state = state;
  }

  /**
   * Starts the handshake.
   *
   * @throws SSLException if the handshake cannot be started.
   */
  public void beginHandshake() throws SSLException {
    state.pumpHandshake();
  }

  /**
   * Closes the inbound side of the connection.
   * Once this side is closed, no further data may be received.
   *
   * @throws SSLException if the engine detects an error.
   */
  public void closeInbound() throws SSLException {
    state.closeInbound();
  }

  /**
   * Closes the outbound side of the connection.
   * Once this side is closed, no further data can be sent.
   */
  public void closeOutbound() {
    state.closeOutbound();
  }

  /**
   * Gets the next delegated task.
   *
   * @return the next pending SSL delegated task, or null if
   * none exists.
   */
  public Runnable getDelegatedTask() {
    return state.takeDelegatedTask();
  }

  /**
   * Gets if new SSL sessions may be created.
   *
   * @return true if new SSL sessions may be created.
   */
  public boolean getEnableSessionCreation() {
    return state.isSessionCreation();
  }

  /**
   * Gets the names of the enabled cipher suites.
   *
   * @return an array of enabled cipher suite names.
   */
  public String[] getEnabledCipherSuites() {
    return state.getEnabledCipherSuites();
  }

  /**
   * Gets the names of the enabled protocols.
   *
   * @return an array of enabled protocol versions.
   */
  public String[] getEnabledProtocols() {
    return state.getEnabledProtocols();
  }

  /**
   * Gets the current handshake status of the connection.
   *
   * @return the handshake status.
   */
  public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
    return toHandshakeStatus(state.getHandshakeStatus());
  }

  /**
   * Determines if the server requires client authentication.
   *
   * @return true if client authentication is required.
   */
  public boolean getNeedClientAuth() {
    return state.isNeedClientAuth();
  }

  /**
   * Gets the SSL session for this connection.
   *
   * @return The SSL session in use.
   */
  public SSLSession getSession() {
    return state.getSession();
  }

  /**
   * Gets the names of the supported cipher suites.
   *
   * @return an array of supported cipher suite names.
   */
  public String[] getSupportedCipherSuites() {
    return state.getSupportedCipherSuites();
  }

  /**
   * Gets the names of the supported protocol versions.
   *
   * @return an array of supported protocol versions.
   */
  public String[] getSupportedProtocols() {
    return state.getSupportedProtocols();
  }

  /**
   * Gets the current client mode.
   *
   * @return true if the engine is in client mode.
   */
  public boolean getUseClientMode() {
    return !state.isServerMode();
  }

  /**
   * Determines whether the server requests client authentication.
   *
   * @return true of the server will request client authentication.
   */
  public boolean getWantClientAuth() {
    return state.isWantClientAuth();
  }

  /**
   * Determines if no further data may be received.
   *
   * @return true if no further attempts to receive data should be made.
   */
  public boolean isInboundDone() {
    return state.isInboundClosed();
  }

  /**
   * Determines if no further data may be sent.
   *
   * @return true if no further attempts to send data should be made.
   */
  public boolean isOutboundDone() {
    return state.isOutboundDone();
  }

  /**
   * Sets if new SSL sessions may be created.
   *
   * @param flag true if new SSL sessions may be created.
   */
  public void setEnableSessionCreation(boolean flag) {
    state.setSessionCreation(flag);
  }

  /**
   * Sets the list of enabled cipher suites.
   *
   * @param suites The names of the cipher suites to enable.
   */
  public void setEnabledCipherSuites(String[] suites) {
    state.setEnabledCipherSuites(suites);
  }

  /**
   * Sets the list of enabled protocol versions.
   *
   * @param protocols The names of the protocol versions to enable.
   */
  public void setEnabledProtocols(String[] protocols) {
    state.setEnabledProtocols(protocols);
  }

  /**
   * Controls whether client authentication is required.
   *
   * @param flag true if client authentication is required.
   */
  public void setNeedClientAuth(boolean flag) {
    state.setNeedClientAuth(flag);
  }

  /**
   * Controls whether this engine is in client mode.
   *
   * @param mode true to set the engine into client mode.
   */
  public void setUseClientMode(boolean mode) {
    state.setUseClientMode(mode);
  }

  /**
   * Controls whether client authentication is requested.
   *
   * @param flag true if client authentication is requested.
   */
  public void setWantClientAuth(boolean flag) {
    state.setWantClientAuth(flag);
  }

  /**
   * Unwraps the bytes in the source buffer,
   * writing the resulting data to the destination buffer.
   *
   * @param source the buffer with the data to decrypt.
   *
   * @param dest the buffer to receive the resulting decrypted data.
   *
   * @return the SSLEngine result with the status and the number of
   * bytes consumed and produced.
   *
   * @throws SSLException if an SSL error occurs.
   */
  public SSLEngineResult unwrap(ByteBuffer source,
                                ByteBuffer dest) throws SSLException {

    return toEngineResult(state.unwrap(source, dest));
  }

  /**
   * Unwraps the bytes in the source buffer,
   * writing the resulting data to the array of destination buffers.
   *
   * @param source the buffer with the data to decrypt.
   *
   * @param dest a list of buffers to receive the resulting decrypted data.
   *
   * @return the SSLEngine result with the status and the number of
   * bytes consumed and produced.
   *
   * @throws SSLException if an SSL error occurs.
   */
  public SSLEngineResult unwrap(ByteBuffer source,
                                ByteBuffer[] dest) throws SSLException {

    return toEngineResult(state.unwrapBuffers(source, dest, 0, dest.length));
  }

  /**
   * Unwraps the bytes in the source buffer,
   * writing the resulting data to the destination buffers.
   *
   * @param source the buffer with the data to decrypt.
   *
   * @param dest a list of buffers to receive the resulting decrypted data.
   *
   * @param offset the index of the first destination buffer to use.
   *
   * @param length the number of destination buffers to use.
   *
   * @return the SSLEngine result with the status and the number of
   * bytes consumed and produced.
   *
   * @throws SSLException if an SSL error occurs.
   */
  public SSLEngineResult unwrap(ByteBuffer source,
                                ByteBuffer[] dest,
                                int offset,
                                int length) throws SSLException {

    return toEngineResult(state.unwrapBuffers(source, dest, offset, length));
  }

  /**
   * Wraps the bytes in the source buffer into the destination buffer.
   *
   * @param source the buffer with the data to encrypt.
   *
   * @param dest the buffer to receive the resulting sealed data.
   *
   * @return the SSLEngine result with the status and the number of
   * bytes consumed and produced.
   *
   * @throws SSLException if an SSL error occurs.
   */
  public SSLEngineResult wrap(ByteBuffer source,
                              ByteBuffer dest) throws SSLException {

    return toEngineResult(state.wrap(source, dest));
  }

  /**
   * Wraps the bytes in the source buffers into the destination buffer.
   *
   * @param source the buffers with the data to encrypt.
   *
   * @param dest the buffer to receive the resulting sealed data.
   *
   * @return the SSLEngine result with the status and the number of
   * bytes consumed and produced.
   *
   * @throws SSLException if an SSL error occurs.
   */
  public SSLEngineResult wrap(ByteBuffer[] source,
                              ByteBuffer dest) throws SSLException {

    return toEngineResult(state.wrapBuffers(source, 0, source.length, dest));
  }

  /**
   * Wraps the bytes in the given range of source buffers into the destination buffer.
   *
   * @param source the buffers with the data to encrypt.
   *
   * @param offset the index of the first source buffer to use.
   *
   * @param length the number of source buffers to use.
   *
   * @param dest the buffer to receive the resulting sealed data.
   *
   * @throws SSLException if an SSL error occurs.
   *
   * @return the SSLEngine result with the status and the number of
   * bytes consumed and produced.
   */
  public SSLEngineResult wrap(ByteBuffer[] source,
                              int offset,
                              int length,
                              ByteBuffer dest) throws SSLException {

    return toEngineResult(state.wrapBuffers(source, offset, length, dest));
  }

  private static SSLEngineResult toEngineResult(SSLEngineResult2 result) {
    return new SSLEngineResult(
            toStatus( result.getStatus() ),
            toHandshakeStatus( result.getHandshakeStatus() ),
            result.getBytesConsumed(),
            result.getBytesProduced() );
  }

  private static SSLEngineResult.Status toStatus( SSLEngineResult2.Status status ) {
    return (SSLEngineResult.Status) STATUS_MAP.get( status );
  }

  private static SSLEngineResult.HandshakeStatus toHandshakeStatus( SSLEngineResult2.HandshakeStatus status ) {
    return (SSLEngineResult.HandshakeStatus) HANDSHAKE_STATUS_MAP.get( status );
  }

  private static Map buildStatusMap() {
    Map map = new HashMap();
    map.put( SSLEngineResult2.Status.UNDERFLOW, SSLEngineResult.Status.BUFFER_UNDERFLOW );
    map.put( SSLEngineResult2.Status.OVERFLOW, SSLEngineResult.Status.BUFFER_OVERFLOW );
    map.put( SSLEngineResult2.Status.OK, SSLEngineResult.Status.OK );
    map.put( SSLEngineResult2.Status.CLOSED, SSLEngineResult.Status.CLOSED );
    return Collections.unmodifiableMap( map );
  }

  private static Map buildHandshakeStatusMap() {
    Map map = new HashMap();
    map.put( SSLEngineResult2.HandshakeStatus.NOT_HANDSHAKING, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING );
    map.put( SSLEngineResult2.HandshakeStatus.FINISHED, SSLEngineResult.HandshakeStatus.FINISHED );
    map.put( SSLEngineResult2.HandshakeStatus.NEED_TASK, SSLEngineResult.HandshakeStatus.NEED_TASK );
    map.put( SSLEngineResult2.HandshakeStatus.NEED_WRAP, SSLEngineResult.HandshakeStatus.NEED_WRAP );
    map.put( SSLEngineResult2.HandshakeStatus.NEED_UNWRAP, SSLEngineResult.HandshakeStatus.NEED_UNWRAP );
    return Collections.unmodifiableMap( map );
  }

}

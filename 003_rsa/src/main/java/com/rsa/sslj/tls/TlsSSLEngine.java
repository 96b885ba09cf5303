/*
 * Adapts an EngineState to the standard javax.net.ssl.SSLEngine API. Every public method forwards
 * straight to the delegate. Only the wrap and unwrap results and the handshake status need
 * translating, which is done through two fixed maps from the internal enums to the SSLEngineResult
 * values of the same name. Overloads that take an array without an offset forward with offset 0
 * and the full array length. The peer host and port are read from the EngineState once, at
 * construction, and passed to the SSLEngine superclass.
 */
package com.rsa.sslj.tls;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class TlsSSLEngine extends SSLEngine {
  /**
   * Built once at class load and wrapped as unmodifiable; a lookup of any key not put here returns
   * null.
   */
  private static final Map statusMap = buildStatusMap();
  private static final Map handshakeStatusMap = buildHandshakeStatusMap();
  /**
   * The delegate holds all connection and handshake state; this class keeps none of its own beyond
   * the two static maps.
   */
  private EngineState delegate;

  public TlsSSLEngine(EngineState engineState) {
    super(engineState.getPeerHost(), engineState.getPeerPort());
    this.delegate = engineState;
  }

  public void beginHandshake() throws SSLException {
    this.delegate.beginHandshake();
  }

  public void closeInbound() throws SSLException {
    this.delegate.closeInbound();
  }

  public void closeOutbound() {
    this.delegate.closeOutbound();
  }

  public Runnable getDelegatedTask() {
    return this.delegate.getDelegatedTask();
  }

  public boolean getEnableSessionCreation() {
    return this.delegate.getEnableSessionCreation();
  }

  public String[] getEnabledCipherSuites() {
    return this.delegate.getEnabledCipherSuites();
  }

  public String[] getEnabledProtocols() {
    return this.delegate.getEnabledProtocols();
  }

  public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
    // Uses the same translation map as the wrap and unwrap results, so the status reported here
    // and in results stay consistent.
    return toHandshakeStatus(this.delegate.getHandshakeStatus());
  }

  public boolean getNeedClientAuth() {
    return this.delegate.getNeedClientAuth();
  }

  public SSLSession getSession() {
    return this.delegate.getSession();
  }

  public String[] getSupportedCipherSuites() {
    return this.delegate.getSupportedCipherSuites();
  }

  public String[] getSupportedProtocols() {
    return this.delegate.getSupportedProtocols();
  }

  public boolean getUseClientMode() {
    return this.delegate.getUseClientMode();
  }

  public boolean getWantClientAuth() {
    return this.delegate.getWantClientAuth();
  }

  public boolean isInboundDone() {
    return this.delegate.isInboundDone();
  }

  public boolean isOutboundDone() {
    return this.delegate.isOutboundDone();
  }

  public void setEnableSessionCreation(boolean flag) {
    this.delegate.setEnableSessionCreation(flag);
  }

  public void setEnabledCipherSuites(String[] suites) {
    this.delegate.setEnabledCipherSuites(suites);
  }

  public void setEnabledProtocols(String[] protocols) {
    this.delegate.setEnabledProtocols(protocols);
  }

  public void setNeedClientAuth(boolean need) {
    this.delegate.setNeedClientAuth(need);
  }

  public void setUseClientMode(boolean mode) {
    this.delegate.setUseClientMode(mode);
  }

  public void setWantClientAuth(boolean want) {
    this.delegate.setWantClientAuth(want);
  }

  public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
    return toEngineResult(this.delegate.unwrap(src, dst));
  }

  public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts) throws SSLException {
    // dsts.length throws NullPointerException on a null array before the delegate is called; the
    // same holds for srcs in the matching wrap overload.
    return toEngineResult(this.delegate.unwrapMultiple(src, dsts, 0, dsts.length));
  }

  public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
    return toEngineResult(this.delegate.unwrapMultiple(src, dsts, offset, length));
  }

  public SSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
    return toEngineResult(this.delegate.wrap(src, dst));
  }

  public SSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer dst) throws SSLException {
    return toEngineResult(this.delegate.wrapMultiple(srcs, 0, srcs.length, dst));
  }

  public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
    return toEngineResult(this.delegate.wrapMultiple(srcs, offset, length, dst));
  }

  /**
   * The consumed and produced byte counts pass through unchanged; only the two enum values are
   * translated.
   */
  private static SSLEngineResult toEngineResult(EngineResult result) {
    return new SSLEngineResult(toEngineStatus(result.getStatus()), toHandshakeStatus(result.getHandshakeStatus()), result.bytesConsumed(), result.bytesProduced());
  }

  private static SSLEngineResult.Status toEngineStatus(EngineResult.ResultStatus status) {
    return (SSLEngineResult.Status) statusMap.get(status);
  }

  private static SSLEngineResult.HandshakeStatus toHandshakeStatus(EngineResult.HandshakeAction action) {
    return (SSLEngineResult.HandshakeStatus) handshakeStatusMap.get(action);
  }

  /**
   * Each of the four internal result statuses maps to the SSLEngineResult.Status of the same name.
   */
  private static Map buildStatusMap() {
    Map map = new HashMap();
    map.put(EngineResult.ResultStatus.BUFFER_UNDERFLOW, SSLEngineResult.Status.BUFFER_UNDERFLOW);
    map.put(EngineResult.ResultStatus.BUFFER_OVERFLOW, SSLEngineResult.Status.BUFFER_OVERFLOW);
    map.put(EngineResult.ResultStatus.OK, SSLEngineResult.Status.OK);
    map.put(EngineResult.ResultStatus.CLOSED, SSLEngineResult.Status.CLOSED);
    return Collections.unmodifiableMap(map);
  }

  /**
   * Each of the five internal handshake actions maps to the SSLEngineResult.HandshakeStatus of the
   * same name.
   */
  private static Map buildHandshakeStatusMap() {
    Map map = new HashMap();
    map.put(EngineResult.HandshakeAction.NOT_HANDSHAKING, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
    map.put(EngineResult.HandshakeAction.FINISHED, SSLEngineResult.HandshakeStatus.FINISHED);
    map.put(EngineResult.HandshakeAction.NEED_TASK, SSLEngineResult.HandshakeStatus.NEED_TASK);
    map.put(EngineResult.HandshakeAction.NEED_WRAP, SSLEngineResult.HandshakeStatus.NEED_WRAP);
    map.put(EngineResult.HandshakeAction.NEED_UNWRAP, SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
    return Collections.unmodifiableMap(map);
  }
}

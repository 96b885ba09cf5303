/*
 * Adapts a RecordLayer to the JSSE SSLEngine API. Configuration, handshake and close calls are
 * forwarded to the layer unchanged, and the layer's EngineResult and status values are translated
 * into SSLEngineResult and its enums. Translation goes through two maps from the layer's enum
 * constants to the JSSE ones, built once at class load and shared by every engine. The engine
 * holds only the layer reference, so all connection state lives in the layer.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Implementation of the JSSE SSLEngine.
 */
public final class SslEngineImpl extends SSLEngine {
    /**
     * Both maps are read-only after class initialization. A key left out of either map makes its
     * lookup below return null.
     */
    private static final Map STATUS_MAP = buildStatusMap();
    private static final Map HANDSHAKE_STATUS_MAP = buildHandshakeStatusMap();

    /**
     * Set once in the constructor and never reassigned; every public method goes through it.
     */
    private RecordLayer layer;

    /**
     * Constructs a {@code SslEngineImpl} using the given connection.
     */
    public SslEngineImpl(RecordLayer layer) {
        // The layer must be non-null, because its peer host and port are read here before the
        // field is set. SSLEngine keeps them as the values its getPeerHost and getPeerPort return.
        super(layer.getPeerHost(), layer.getPeerPort());
        this.layer = layer;
    }

    /**
     * @see javax.net.ssl.SSLEngine#beginHandshake()
     */
    public void beginHandshake() throws SSLException {
        // Any SSLException the layer throws while starting the handshake passes straight to the
        // caller.
        layer.processHandshake();
    }

    /**
     * @see javax.net.ssl.SSLEngine#closeInbound()
     */
    public void closeInbound() throws SSLException {
        // Delegates to failIfTruncated, and any SSLException it raises propagates unchanged.
        layer.failIfTruncated();
    }

    /**
     * @see javax.net.ssl.SSLEngine#closeOutbound()
     */
    public void closeOutbound() {
        layer.closeOutbound();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getDelegatedTask()
     */
    public Runnable getDelegatedTask() {
        // Returns whatever task the layer hands out next; SSLEngine callers read null as no
        // pending task.
        return layer.nextTask();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getEnableSessionCreation()
     */
    public boolean getEnableSessionCreation() {
        return layer.isSessionCreation();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getEnabledCipherSuites()
     */
    public String[] getEnabledCipherSuites() {
        return layer.getEnabledCipherSuites();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getEnabledProtocols()
     */
    public String[] getEnabledProtocols() {
        return layer.getEnabledProtocols();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getHandshakeStatus()
     */
    public HandshakeStatus getHandshakeStatus() {
        // Uses the same handshake-status map as wrap and unwrap results, so both report status in
        // one vocabulary.
        return toHandshakeStatus(layer.getEngineStatus());
    }

    /**
     * @see javax.net.ssl.SSLEngine#getNeedClientAuth()
     */
    public boolean getNeedClientAuth() {
        return layer.isClientAuthNeeded();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getSession()
     */
    public SSLSession getSession() {
        return layer.getSession();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        return layer.getSupportedCipherSuites();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getSupportedProtocols()
     */
    public String[] getSupportedProtocols() {
        return layer.getSupportedProtocols();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getUseClientMode()
     */
    public boolean getUseClientMode() {
        return layer.isClientMode();
    }

    /**
     * @see javax.net.ssl.SSLEngine#getWantClientAuth()
     */
    public boolean getWantClientAuth() {
        return layer.isWantClientAuth();
    }

    /**
     * @see javax.net.ssl.SSLEngine#isInboundDone()
     */
    public boolean isInboundDone() {
        return layer.isInboundClosed();
    }

    /**
     * @see javax.net.ssl.SSLEngine#isOutboundDone()
     */
    public boolean isOutboundDone() {
        return layer.isFatalAlert();
    }

    /**
     * @see javax.net.ssl.SSLEngine#setEnableSessionCreation(boolean)
     */
    public void setEnableSessionCreation(boolean flag) {
        layer.setSessionCreation(flag);
    }

    /**
     * @see javax.net.ssl.SSLEngine#setEnabledCipherSuites(java.lang.String[])
     */
    public void setEnabledCipherSuites(String[] suites) {
        // This method adds no checks on the suite names; it passes the array to the layer as
        // given.
        layer.setEnabledCipherSuites(suites);

    }

    /**
     * @see javax.net.ssl.SSLEngine#setEnabledProtocols(java.lang.String[])
     */
    public void setEnabledProtocols(String[] protocols) {
        layer.setEnabledProtocols(protocols);

    }

    /**
     * @see javax.net.ssl.SSLEngine#setNeedClientAuth(boolean)
     */
    public void setNeedClientAuth(boolean need) {
        layer.setNeedClientAuth(need);
    }

    /**
     * @see javax.net.ssl.SSLEngine#setUseClientMode(boolean)
     */
    public void setUseClientMode(boolean mode) {
        // Forwarded directly, with no check here on whether a handshake has already begun.
        layer.setClientMode(mode);
    }

    /**
     * @see javax.net.ssl.SSLEngine#setWantClientAuth(boolean)
     */
    public void setWantClientAuth(boolean want) {
        layer.setWantClientAuth(want);
    }

    /**
     * @see javax.net.ssl.SSLEngine#unwrap(java.nio.ByteBuffer,
     *      java.nio.ByteBuffer)
     */
    public SSLEngineResult unwrap(ByteBuffer source, ByteBuffer destination)
            throws SSLException {

        // Both buffers are passed straight through; toEngineResult then translates the status and
        // handshake status of the result.
        return toEngineResult(layer.unwrap(source, destination));
    }

    /**
     * @see javax.net.ssl.SSLEngine#unwrap(java.nio.ByteBuffer,
     *      java.nio.ByteBuffer[])
     */
    public SSLEngineResult unwrap(ByteBuffer source, ByteBuffer[] destinations)
            throws SSLException {

        // Covers the whole destinations array from index 0. A null array throws
        // NullPointerException here, before the layer is reached.
        return toEngineResult(layer.unwrap(source, destinations, 0,
                destinations.length));
    }

    /**
     * @see javax.net.ssl.SSLEngine#unwrap(java.nio.ByteBuffer,
     *      java.nio.ByteBuffer[], int, int)
     */
    public SSLEngineResult unwrap(ByteBuffer source,
            ByteBuffer[] destinations, int start, int length)
            throws SSLException {

        // start and length are not checked here; they are handed to the layer unchanged.
        return toEngineResult(layer
                .unwrap(source, destinations, start, length));
    }

    /**
     * @see javax.net.ssl.SSLEngine#wrap(java.nio.ByteBuffer,
     *      java.nio.ByteBuffer)
     */
    public SSLEngineResult wrap(ByteBuffer source, ByteBuffer destination)
            throws SSLException {

        return toEngineResult(layer.wrap(source, destination));
    }

    /**
     * @see javax.net.ssl.SSLEngine#wrap(java.nio.ByteBuffer[],
     *      java.nio.ByteBuffer)
     */
    public SSLEngineResult wrap(ByteBuffer[] sources, ByteBuffer destination)
            throws SSLException {

        // Covers the whole sources array from index 0, so a null array fails on its length before
        // the layer is called.
        return toEngineResult(layer.wrap(sources, 0, sources.length,
                destination));
    }

    /**
     * @see javax.net.ssl.SSLEngine#wrap(java.nio.ByteBuffer[], int, int,
     *      java.nio.ByteBuffer)
     */
    public SSLEngineResult wrap(ByteBuffer[] sources, int start, int length,
            ByteBuffer destination) throws SSLException {

        return toEngineResult(layer
                .wrap(sources, start, length, destination));
    }

    /**
     * Statuses are mapped, while the consumed and produced byte counts are copied as is.
     * SSLEngineResult rejects a null status or a negative count with IllegalArgumentException, so
     * an unmapped constant surfaces there.
     */
    private static SSLEngineResult toEngineResult(EngineResult result) {
        SSLEngineResult.Status status = toStatus(result.getStatus());
        HandshakeStatus hsStatus = toHandshakeStatus(result
                .getHandshakeStatus());
        return new SSLEngineResult(status, hsStatus, result.getBytesConsumed(),
                result.getBytesProduced());
    }

    /**
     * A plain lookup; for example, EngineResult.Status.CLOSED maps to
     * SSLEngineResult.Status.CLOSED.
     */
    private static SSLEngineResult.Status toStatus(EngineResult.Status status) {
        return (SSLEngineResult.Status) STATUS_MAP.get(status);
    }

    private static HandshakeStatus toHandshakeStatus(
            EngineResult.HandshakeStatus handshakeStatus) {

        return (HandshakeStatus) HANDSHAKE_STATUS_MAP.get(handshakeStatus);
    }

    /**
     * Each of the four statuses maps to the JSSE constant of the same name.
     */
    private static Map buildStatusMap() {
        Map map = new HashMap();
        map.put(EngineResult.Status.BUFFER_UNDERFLOW,
                SSLEngineResult.Status.BUFFER_UNDERFLOW);
        map.put(EngineResult.Status.BUFFER_OVERFLOW,
                SSLEngineResult.Status.BUFFER_OVERFLOW);
        map.put(EngineResult.Status.OK, SSLEngineResult.Status.OK);
        map.put(EngineResult.Status.CLOSED, SSLEngineResult.Status.CLOSED);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Each of the five handshake states maps to the JSSE constant of the same name.
     */
    private static Map buildHandshakeStatusMap() {
        Map map = new HashMap();
        map.put(EngineResult.HandshakeStatus.NOT_HANDSHAKING,
                HandshakeStatus.NOT_HANDSHAKING);
        map.put(EngineResult.HandshakeStatus.FINISHED, HandshakeStatus.FINISHED);
        map.put(EngineResult.HandshakeStatus.NEED_TASK,
                HandshakeStatus.NEED_TASK);
        map.put(EngineResult.HandshakeStatus.NEED_WRAP,
                HandshakeStatus.NEED_WRAP);
        map.put(EngineResult.HandshakeStatus.NEED_UNWRAP,
                HandshakeStatus.NEED_UNWRAP);
        return Collections.unmodifiableMap(map);
    }
}

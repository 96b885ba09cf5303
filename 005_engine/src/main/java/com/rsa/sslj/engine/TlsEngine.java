/*
 * Drives the TLS record layer for one connection and serves as the callback context for its
 * handshaker. `unwrap` reads one record from the source buffer, sends application data through the
 * inbound cipher, alerts to `processAlerts` and handshake or ChangeCipherSpec records to the
 * handshaker. `wrap` returns one queued outbound record, or encrypts application data once the
 * handshake allows it. The handshaker pushes output through `sendHandshakeMessage` and
 * `sendAlert`. That output is gathered per content type in `outboundBuffer`, cut into encrypted
 * records by `flushOutbound`, and queued in `outboundRecords`. Delegated work registered with
 * `addTask` is handed out by `takeTask`, and any failure from it is held until the next `wrap`
 * throws it. Client or server mode must be set before the first `wrap`, `unwrap` or
 * `continueHandshake`.
 */
package com.rsa.sslj.engine;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

final class TlsEngine implements HandshakeContext {
    public static final int MAX_PLAINTEXT_LENGTH = 16384;
    public static final int RECORD_HEADER_LENGTH = 5;
    public static final int INITIAL_BUFFER_SIZE = 320;
    public static final int MAX_INBOUND_PLAINTEXT = 16384;
    public static final int MAX_OUTBOUND_PLAINTEXT = 16384;
    /**
     * 16384 + 320 = 16704 bytes: the largest record body `unwrap` accepts, and the destination
     * space it demands before decrypting.
     */
    public static final int MAX_INBOUND_CIPHERTEXT = MAX_INBOUND_PLAINTEXT + 320;
    public static final int MAX_OUTBOUND_CIPHERTEXT = MAX_OUTBOUND_PLAINTEXT + 320;
    /**
     * 16704 + 5-byte header = 16709 bytes; `wrap` returns BUFFER_OVERFLOW unless the destination
     * has at least this much room.
     */
    public static final int MAX_RECORD_SIZE = MAX_OUTBOUND_CIPHERTEXT + 5;

    private final SslContextImpl context;

    private String peerHost;
    private int peerPort;

    private final FIPS140Mode fipsMode;
    private final SuiteBMode suiteBMode;
    private final AccessControlContext accessControlContext;

    /**
     * Distinguishes "never set" from "set to server": `createHandshaker` refuses to run without
     * it, and server cipher-suite filtering only applies once it is set.
     */
    private boolean useClientModeSet;
    private boolean useClientMode;

    /**
     * Application data is only wrapped while this is true and `changeCipherSent` is false, that is
     * after a Finished message and not between a ChangeCipherSpec and the next Finished.
     */
    private boolean encryptionActive;
    private boolean changeCipherSent;
    private ProtocolVersion protocolVersion;
    private boolean outboundClosed;
    private boolean fatalAlert;
    private boolean inboundClosed;

    private List protocolList;
    private List cipherSuiteList;
    private boolean sessionCreation;
    private boolean needClientAuth;
    private boolean wantClientAuth;

    private InboundCipher inboundCipher;
    private OutboundCipher outboundCipher;

    private final LinkedList pendingTasks;
    /**
     * Number of tasks handed out by `takeTask` that have not finished yet; `waitForTasks` blocks
     * until it returns to zero.
     */
    private int activeTaskCount;
    /**
     * Failure raised inside a delegated task, kept until the next `wrap` rethrows it through
     * `handleException`.
     */
    private Throwable pendingException;
    private Handshaker handshaker;
    /**
     * When non-null, `createHandshaker` returns this object instead of building a client or server
     * handshaker.
     */
    private Handshaker handshakerOverride;
    private int maxOutboundFragment;
    /**
     * Complete, encrypted records ready to copy out; each `wrap` call removes at most one.
     */
    private final LinkedList outboundRecords;
    private int outboundContentType;
    /**
     * Plaintext of a single content type waiting to be cut into a record; its limit always equals
     * `maxOutboundFragment`.
     */
    private final ByteBuffer outboundBuffer;
    /**
     * The record holding the most recently sent Finished message; emitting it through `wrap` lets
     * a server report FINISHED.
     */
    private ByteBuffer lastHandshakeRecord;
    /**
     * First byte of an alert that was split across records, or -1 when none is held.
     */
    private int pendingAlertByte;

    /**
     * Reused one-element arrays that adapt the single-buffer `wrap` and `unwrap` to the array
     * forms; only touched under the engine's lock.
     */
    private final ByteBuffer[] singleSrcArray;
    private final ByteBuffer[] singleDstArray;

    TlsEngine(SslContextImpl context, Handshaker handshakerOverride) {
        this(context);
        this.handshakerOverride = handshakerOverride;
    }

    TlsEngine(SslContextImpl context) {
        this.peerPort = -1;
        this.inboundCipher = new NullInboundCipher();
        this.outboundCipher = new NullOutboundCipher();
        this.pendingTasks = new LinkedList();
        this.maxOutboundFragment = 16384;
        this.outboundRecords = new LinkedList();
        // Capacity stays at 16384 for the engine's lifetime; `setMaxOutboundFragment` only moves
        // the limit within it.
        this.outboundBuffer = ByteBuffer.allocate(this.maxOutboundFragment);
        this.pendingAlertByte = -1;
        this.singleSrcArray = new ByteBuffer[1];
        this.singleDstArray = new ByteBuffer[1];
        this.context = context;
        this.fipsMode = context.getConfig().fipsMode;
        this.suiteBMode = context.getConfig().suiteBMode;
        // Captured at construction so delegated tasks later run with this context, whichever
        // thread executes them.
        this.accessControlContext = AccessController.getContext();
        this.protocolList = ProtocolVersion.getSupported(this.fipsMode, this.suiteBMode);
        this.cipherSuiteList = CipherSuite.getDefaultEnabled(this.fipsMode, this.suiteBMode);
        this.sessionCreation = true;
        this.wantClientAuth = false;
        this.needClientAuth = false;
    }

    /**
     * Peer details are only accepted before any handshaker exists. A null host or a port of -1
     * leaves the previous values unchanged.
     */
    void setPeer(String peerHost, int peerPort) {
        if (this.handshaker != null) {
            throw new IllegalStateException();
        } else {
            if (peerHost != null && peerPort != -1) {
                this.peerHost = peerHost;
                this.peerPort = peerPort;
            }

        }
    }

    String getPeerHost() {
        return this.peerHost;
    }

    int getPeerPort() {
        return this.peerPort;
    }

    synchronized void continueHandshake() throws SSLException {
        // The first call only creates and configures the handshaker. Later calls wait for running
        // tasks and re-apply the current settings when no handshake is in progress.
        if (this.createHandshakerIfNeeded()) {
            this.waitForTasks();
            if (!this.handshaker.isHandshaking()) {
                this.configureHandshaker();
            }

        }
    }

    /**
     * Returns false when it has just created the handshaker and true when one already existed,
     * which is how `continueHandshake` tells a first call from a later one.
     */
    private boolean createHandshakerIfNeeded() {
        if (this.handshaker == null) {
            this.handshaker = this.createHandshaker();
            this.configureHandshaker();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called when the transport ends; throws unless the peer's close_notify was processed. For TLS
     * 1.0 and earlier the session is also invalidated. The queued level-2 alert closes the
     * outbound side before the exception is thrown.
     */
    synchronized void checkTruncation() throws SSLException {
        if (!this.inboundClosed) {
            if (this.protocolVersion != null && this.protocolVersion.compareTo(ProtocolVersion.TLS_1_0) <= 0) {
                this.invalidateSession();
            }

            this.sendAlert(2, 0);
            throw new SSLException("Inbound closed before receiving peer's close_notify: possible truncation attack?");
        }
    }

    synchronized void closeOutbound() {
        if (!this.outboundClosed) {
            // A warning-level close_notify makes `sendAlert` flush and mark the outbound side
            // closed, so a repeated call does nothing.
            this.sendAlert(1, 0);
        }

    }

    synchronized boolean isInboundClosed() {
        return this.inboundClosed;
    }

    synchronized boolean hasFatalAlert() {
        return this.fatalAlert;
    }

    synchronized Runnable takeTask() {
        if (this.pendingTasks.isEmpty()) {
            return null;
        } else {
            // The count rises before the lock is released, so `getHandshakeStatus` keeps reporting
            // NEED_TASK and `unwrap` defers handshake records until the task ends.
            ++this.activeTaskCount;
            final Runnable task = (Runnable) this.pendingTasks.removeFirst();
            return new Runnable() {
                public void run() {
                    try {
                        AccessController.doPrivileged(new PrivilegedAction() {
                            public Object run() {
                                task.run();
                                return null;
                            }
                        }, accessControlContext);
                    } catch (Throwable e) {
                        // The exception is not thrown to the caller's executor; it is stored so
                        // the next `wrap` can send an alert and throw it.
                        setTaskException(e);
                    } finally {
                        taskFinished();
                    }

                }
            };
        }
    }

    /**
     * Only called from synchronized methods, so `wait` releases the engine's monitor and lets
     * `taskFinished` run. An interrupt is rethrown as an unchecked exception.
     */
    private void waitForTasks() {
        while (this.activeTaskCount > 0) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private synchronized void taskFinished() {
        --this.activeTaskCount;
        // Waiters are woken only when the last outstanding task completes.
        if (this.activeTaskCount == 0) {
            this.notifyAll();
        }

    }

    private synchronized void setTaskException(Throwable e) {
        this.pendingException = e;
    }

    synchronized boolean isSessionCreation() {
        return this.sessionCreation;
    }

    synchronized EngineResult.HandshakeState getHandshakeStatus() {
        if (this.handshaker == null) {
            return EngineResult.HandshakeState.NOT_HANDSHAKING;
        } else if (this.pendingException != null) {
            return EngineResult.HandshakeState.NEED_WRAP;
        } else if (!this.pendingTasks.isEmpty()) {
            return EngineResult.HandshakeState.NEED_TASK;
        } else if (!this.outboundRecords.isEmpty() || this.outboundBuffer.position() > 0) {
            return EngineResult.HandshakeState.NEED_WRAP;
        } else if (!this.fatalAlert && !this.inboundClosed && (this.activeTaskCount > 0 || this.handshaker.isHandshaking())) {
            return this.activeTaskCount > 0 ? EngineResult.HandshakeState.NEED_TASK : EngineResult.HandshakeState.NEED_UNWRAP;
        } else {
            return EngineResult.HandshakeState.NOT_HANDSHAKING;
        }
    }

    synchronized boolean isWantClientAuth() {
        return this.wantClientAuth;
    }

    synchronized SessionImpl getSession() {
        SessionImpl session = null;
        if (this.handshaker != null) {
            // Waits so a task still building the session is not observed half done. Before any
            // handshaker exists, NULL_SESSION is returned.
            this.waitForTasks();
            session = this.handshaker.getSession();
        }

        if (session == null) {
            session = SessionImpl.NULL_SESSION;
        }

        return session;
    }

    synchronized boolean getUseClientMode() {
        return this.useClientMode;
    }

    synchronized boolean getNeedClientAuth() {
        return this.needClientAuth;
    }

    synchronized void setSessionCreation(boolean sessionCreation) {
        this.sessionCreation = sessionCreation;
    }

    synchronized String[] getEnabledSuites() {
        return BigIntegerBytes.toStringArray(this.buildEnabledSuiteList());
    }

    private synchronized List buildEnabledSuiteList() {
        List suites = new ArrayList(this.cipherSuiteList);
        // Server-only suites are filtered just for an engine set to server mode. The final filter
        // drops suites that no enabled protocol can use.
        if (this.useClientModeSet && !this.useClientMode) {
            suites.retainAll(this.context.getServerCipherSuites());
        }

        suites.retainAll(CipherSuite.forProtocols(this.protocolList));
        return suites;
    }

    synchronized void setEnabledSuites(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Cipher suite names cannot be null");
        } else {
            // Unknown names are resolved by `CipherSuite.fromNames`, the Suite B policy is checked
            // before filtering, and suites the context does not support are then dropped.
            this.cipherSuiteList = CipherSuite.fromNames(names);
            CipherSuite.checkSuiteB(this.suiteBMode, this.cipherSuiteList);
            this.cipherSuiteList.retainAll(this.context.getSupportedCipherSuites());
        }
    }

    synchronized void setCipherSuiteList(List suites) {
        this.cipherSuiteList = new ArrayList(suites);
    }

    synchronized String[] getSupportedSuites() {
        return BigIntegerBytes.toStringArray(CipherSuite.getSupported(this.fipsMode, this.suiteBMode));
    }

    synchronized String[] getEnabledProtocols() {
        return BigIntegerBytes.toStringArray(this.protocolList);
    }

    synchronized void setEnabledProtocols(String[] names) {
        this.protocolList = ProtocolVersion.fromNames(names, this.fipsMode, this.suiteBMode);
        // Kept sorted so `getEnabledProtocols` and the handshaker see the versions in their
        // natural order.
        Collections.sort(this.protocolList);
    }

    synchronized void setProtocolList(List protocols) {
        this.protocolList = new ArrayList(protocols);
    }

    synchronized String[] getSupportedProtocols() {
        return BigIntegerBytes.toStringArray(ProtocolVersion.getSupported(this.fipsMode, this.suiteBMode));
    }

    synchronized void setNeedClientAuth(boolean need) {
        // Need and want are mutually exclusive: setting either clears the other.
        this.needClientAuth = need;
        this.wantClientAuth = false;
    }

    synchronized void setWantClientAuth(boolean want) {
        this.wantClientAuth = want;
        this.needClientAuth = false;
    }

    synchronized void setUseClientMode(boolean clientMode) {
        if (this.handshaker != null) {
            throw new IllegalArgumentException("Cannot change mode after SSL traffic has started");
        } else {
            this.useClientMode = clientMode;
            this.useClientModeSet = true;
        }
    }

    synchronized EngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
        this.singleDstArray[0] = dst;
        return this.unwrapRecords(src, this.singleDstArray, 0, 1);
    }

    synchronized EngineResult unwrapRecords(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        this.createHandshakerIfNeeded();
        if (this.inboundClosed) {
            return new EngineResult(EngineResult.Status.CLOSED, EngineResult.HandshakeState.NOT_HANDSHAKING, 0, 0);
        } else if (BufferUtils.remaining(dsts, offset, length) < (long) MAX_INBOUND_CIPHERTEXT) {
            return new EngineResult(EngineResult.Status.BUFFER_OVERFLOW, this.getHandshakeStatus(), 0, 0);
        } else {
            int savedLimit = src.limit();

            EngineResult result;
            try {
                int incomplete = 1;
                boolean isV2Hello = false;
                int recordLength = 0;
                // The header is peeked with absolute reads, leaving the position unchanged until
                // the whole record is present. With fewer than 5 bytes, `incomplete` stays 1 and
                // the result is BUFFER_UNDERFLOW.
                if (src.remaining() >= 5) {
                    // an SSLv2-format ClientHello has the high bit of its first byte set
                    if (!this.useClientMode && (src.get(src.position()) & 255) >= 128) {
                        // SSLv2 framing uses the low 15 bits of the first two bytes as the length
                        // plus a 2-byte header. Example: 80 2E gives 46 bytes of body and 48 in
                        // total.
                        recordLength = src.getShort(src.position()) & 32767;
                        incomplete = src.remaining() < recordLength + 2 ? 1 : 0;
                        isV2Hello = true;
                    } else {
                        // For a normal header such as 17 03 01 00 20, the length at offset 3 is
                        // 32, so 37 bytes must be present.
                        recordLength = src.getShort(src.position() + 3) & '\uffff';
                        incomplete = src.remaining() < recordLength + 5 ? 1 : 0;
                    }

                    if (recordLength > MAX_INBOUND_CIPHERTEXT) {
                        throw new AlertException("Ciphertext is too large in received TLS record", 22);
                    }
                }

                if (incomplete != 0) {
                    return new EngineResult(EngineResult.Status.BUFFER_UNDERFLOW, this.getHandshakeStatus(), 0, 0);
                }

                if (isV2Hello && !this.useClientMode) {
                    ByteBuffer helloBuffer = ByteBuffer.allocate(MAX_INBOUND_CIPHERTEXT);
                    this.inboundCipher.decryptRecord(22, src, helloBuffer);
                    helloBuffer.flip();
                    this.handshaker.processV2ClientHello(helloBuffer);
                    return new EngineResult(EngineResult.Status.OK, this.getHandshakeStatus(), 2 + recordLength, 0);
                }

                int contentType = src.get() & 255;
                int version = src.getShort() & '\uffff';
                recordLength = src.getShort() & '\uffff';
                int recordEnd = src.position() + recordLength;
                // Limiting `src` to the record end keeps the ciphers from reading into the next
                // record; the `finally` block restores the caller's limit.
                src.limit(recordEnd);
                if (this.protocolVersion == null) {
                    // Before a version is negotiated, only the major byte is checked (0x0300 =
                    // 768); afterwards the exact negotiated code is required.
                    if ((version & '\uff00') != 768) {
                        throw new AlertException("Received record has incorrect protocol major version", 70);
                    }
                } else if (version != this.protocolVersion.getCode()) {
                    throw new AlertException("Received record has incorrect protocol version", 70);
                }

                int produced = 0;
                EngineResult.Status status = EngineResult.Status.OK;
                EngineResult.HandshakeState handshakeStatus = null;
                ByteBuffer plaintext;
                if (contentType == 23) {
                    if (DebugLog.recordDebug) {
                        DebugLog.log("***READ Application Data");
                    }

                    produced = this.inboundCipher.decryptData(contentType, src, dsts, offset, length);
                } else {
                    if (contentType != 21 && contentType != 20 && contentType != 22) {
                        throw new AlertException("Received record has unsupported content type", 10);
                    }

                    if (this.activeTaskCount > 0) {
                        // Rewinds to the start of the header and consumes nothing, so the same
                        // handshake record is read again once the running tasks finish.
                        src.position(recordEnd - recordLength - 5);
                        return new EngineResult(EngineResult.Status.OK, EngineResult.HandshakeState.NEED_TASK, 0, 0);
                    }

                    plaintext = ByteBuffer.allocate(MAX_INBOUND_CIPHERTEXT);
                    this.inboundCipher.decryptRecord(contentType, src, plaintext);
                    plaintext.flip();
                    if (contentType == 21) {
                        boolean closed = this.processAlerts(plaintext);
                        if (closed) {
                            status = EngineResult.Status.CLOSED;
                        }
                    } else {
                        boolean finished = this.handshaker.processMessage(contentType, plaintext);

                        assert !plaintext.hasRemaining();

                        // A client reports FINISHED on the unwrap that completes the handshake; a
                        // server reports it from `wrap` when its last handshake record leaves.
                        if (finished && this.useClientMode) {
                            handshakeStatus = EngineResult.HandshakeState.FINISHED;
                        }
                    }
                }

                if (handshakeStatus == null) {
                    handshakeStatus = this.getHandshakeStatus();
                }

                // The whole record is treated as consumed whatever the cipher read, so the next
                // call starts at the following header.
                src.position(recordEnd);
                result = new EngineResult(status, handshakeStatus, recordLength + 5, produced);
                return result;
            } catch (SSLException e) {
                throw e;
            } catch (Throwable e) {
                // `handleException` always throws, so the trailing `return null` is never reached.
                this.handleException(e);
            } finally {
                src.limit(savedLimit);
            }

            return null;
        }
    }

    private boolean processAlerts(ByteBuffer alerts) throws SSLException {
        boolean closed = false;
        ByteBuffer data;
        if (this.pendingAlertByte != -1) {
            // prepend the byte left over from an alert split across records
            data = ByteBuffer.allocate(alerts.remaining() + 1);
            data.put((byte) this.pendingAlertByte);
            this.pendingAlertByte = -1;
            data.put(alerts);
            data.flip();
        } else {
            data = alerts;
        }

        // Alerts are read in two-byte level/description pairs; a single trailing byte is kept for
        // the next alert record.
        while (data.remaining() >= 2) {
            int level = data.get() & 255;
            int description = data.get() & 255;
            if (DebugLog.recordDebug) {
                DebugLog.log("***READ Alert " + (level == 2 ? "Fatal" : "Warning") + ", " + AlertDescriptions.describe(description));
            }

            // Anything other than a warning-level close_notify (0) or no_certificate (41)
            // invalidates the session and ends in an exception. A fatal alert closes every
            // direction at once, while an unexpected warning makes the engine queue a fatal alert
            // of its own first.
            if (level != 1 || description != 0 && description != 41) {
                this.invalidateSession();
                if (level == 2) {
                    this.inboundClosed = true;
                    this.fatalAlert = true;
                    this.outboundClosed = true;
                } else {
                    this.sendAlert(2, 0);
                }

                throw new SSLException((level == 2 ? "Fatal" : "Warning") + " Alert received: " + AlertDescriptions.describe(description));
            }

            this.handshaker.alertReceived(level, description);
            if (description == 0) {
                // Once close_notify arrives, any bytes after it in the record are discarded, and
                // the engine answers with its own close_notify.
                data.position(data.limit());
                this.inboundClosed = true;
                this.closeOutbound();
                closed = true;
                break;
            }
        }

        if (data.hasRemaining()) {
            // Example: a 3-byte alert record handles one alert and stores the third byte, which is
            // prepended to the next alert record.
            this.pendingAlertByte = data.get() & 255;
        }

        return closed;
    }

    synchronized EngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
        this.singleSrcArray[0] = src;
        return this.wrapRecords(this.singleSrcArray, 0, 1, dst);
    }

    synchronized EngineResult wrapRecords(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // Also sets up the handshaker on the first call, so a client's first `wrap` can produce
        // its opening flight.
        this.createHandshakerIfNeeded();
        if (this.fatalAlert) {
            return new EngineResult(EngineResult.Status.CLOSED, EngineResult.HandshakeState.NOT_HANDSHAKING, 0, 0);
        } else if (dst.remaining() < MAX_RECORD_SIZE) {
            return new EngineResult(EngineResult.Status.BUFFER_OVERFLOW, this.getHandshakeStatus(), 0, 0);
        } else {
            // Rethrows a failure stored by a delegated task; `handleException` queues the matching
            // fatal alert before throwing.
            if (this.pendingException != null) {
                Throwable e = this.pendingException;
                this.pendingException = null;
                this.handleException(e);
            }

            EngineResult result;
            try {
                EngineResult.Status status = EngineResult.Status.OK;
                EngineResult.HandshakeState handshakeStatus = null;
                int consumed = 0;
                int produced = 0;
                // Buffered plaintext with no finished record is cut into one now, so a pending
                // handshake flight or alert is never left waiting.
                if (this.outboundRecords.isEmpty() && this.outboundBuffer.position() > 0) {
                    this.flushOutbound();
                }

                int start;
                if (!this.outboundRecords.isEmpty()) {
                    ByteBuffer record = (ByteBuffer) this.outboundRecords.removeFirst();
                    produced = record.remaining();
                    dst.put(record);
                    // After the closing record has been returned, the `fatalAlert` flag makes
                    // every later `wrap` report CLOSED at once.
                    if (this.outboundClosed && this.outboundRecords.isEmpty()) {
                        this.fatalAlert = true;
                        status = EngineResult.Status.CLOSED;
                        handshakeStatus = EngineResult.HandshakeState.NOT_HANDSHAKING;
                    }

                    if (record == this.lastHandshakeRecord) {
                        this.lastHandshakeRecord = null;
                        if (!this.useClientMode) {
                            handshakeStatus = EngineResult.HandshakeState.FINISHED;
                        }
                    }
                } else if (this.encryptionActive && !this.changeCipherSent) {
                    long remainingBefore = BufferUtils.remaining(srcs, offset, length);
                    if (remainingBefore > 0L) {
                        start = dst.position();
                        dst.put((byte) 23);
                        dst.putShort((short) this.protocolVersion.getCode());
                        // The length field is written as zero here because the encrypted size is
                        // only known after `encryptData` returns.
                        dst.putShort((short) 0);
                        if (DebugLog.recordDebug) {
                            DebugLog.log("***WRITE Application Data");
                        }

                        // patch the record length once the encrypted size is known
                        dst.putShort(start + 3, (short) this.outboundCipher.encryptData(23, srcs, offset, length, dst));
                        // Consumed bytes are measured as the drop in remaining input across all
                        // source buffers, since the cipher may read from several of them.
                        consumed = (int) (remainingBefore - BufferUtils.remaining(srcs, offset, length));
                        produced = dst.position() - start;
                    }
                }

                if (handshakeStatus == null) {
                    handshakeStatus = this.getHandshakeStatus();
                }

                result = new EngineResult(status, handshakeStatus, consumed, produced);
                return result;
            } catch (Throwable e) {
                this.handleException(e);
            }

            return null;
        }
    }

    private Handshaker createHandshaker() {
        HandshakerImpl handshakerImpl;
        if (!this.useClientModeSet) {
            throw new IllegalStateException("Client/Server mode not yet set.");
        } else if (this.handshakerOverride != null) {
            try {
                // The override must expose a public `clientMode` field on this named class; it
                // receives the engine's mode by reflection, and any reflective failure becomes an
                // unchecked exception.
                Class testClass = Class.forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker");
                Field clientModeField = testClass.getField("clientMode");
                clientModeField.setBoolean(this.handshakerOverride, this.useClientMode);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return this.handshakerOverride;
        } else {
            if (this.useClientMode) {
                handshakerImpl = new ClientHandshaker(this, this.context, this.peerHost, this.peerPort);
            } else {
                handshakerImpl = new ServerHandshaker(this, this.context, this.peerHost, this.peerPort);
            }

            return handshakerImpl;
        }
    }

    private void configureHandshaker() {
        if (!this.useClientMode) {
            // Client-authentication settings only matter when the engine runs as a server.
            this.handshaker.setClientAuth(this.needClientAuth, this.wantClientAuth);
        }

        // The stored list is replaced by its filtered form, so later calls to `getEnabledSuites`
        // reflect what the handshaker actually received.
        this.cipherSuiteList = this.buildEnabledSuiteList();
        this.handshaker.configure(this.protocolList, this.cipherSuiteList, this.sessionCreation);
    }

    /**
     * Turns everything buffered into one record, with header, encrypted body and patched length,
     * and resets the buffer. Before a version is negotiated, the header carries the default
     * version code.
     */
    private void flushOutbound() {
        if (this.outboundBuffer.position() > 0) {
            ByteBuffer record = this.newRecordBuffer();
            record.put((byte) this.outboundContentType);
            record.putShort((short) (this.protocolVersion == null ? ProtocolVersion.DEFAULT.getCode() : this.protocolVersion.getCode()));
            record.putShort((short) 0);
            this.outboundBuffer.flip();
            this.outboundCipher.encryptRecord(this.outboundContentType, this.outboundBuffer, record);
            // Restoring the limit to the fragment size, rather than leaving the flip's limit,
            // keeps the buffer's usable space fixed at `maxOutboundFragment`.
            this.outboundBuffer.limit(this.maxOutboundFragment);
            this.outboundBuffer.rewind();
            // The body length is the bytes written after the 5-byte header; `flip` then makes the
            // record readable for `wrap`.
            record.putShort(3, (short) (record.position() - 5));
            record.flip();
            this.outboundRecords.addLast(record);
        }

    }

    private ByteBuffer newRecordBuffer() {
        return ByteBuffer.allocate(MAX_RECORD_SIZE);
    }

    private void queueOutbound(int contentType, ByteBuffer data) {
        // A record holds a single content type, so switching types first flushes data buffered
        // under the previous type.
        if (contentType != this.outboundContentType) {
            this.flushOutbound();
        }

        this.outboundContentType = contentType;
        int savedLimit = data.limit();

        while (data.hasRemaining()) {
            if (data.remaining() > this.outboundBuffer.remaining()) {
                // The caller's limit is narrowed so `put` copies only what fits, then restored.
                // Example: with a 16384-byte fragment, 20000 bytes produce one full record and
                // leave 3616 bytes buffered.
                data.limit(data.position() + this.outboundBuffer.remaining());
            }

            this.outboundBuffer.put(data);
            data.limit(savedLimit);
            if (!this.outboundBuffer.hasRemaining()) {
                this.flushOutbound();
            }
        }

    }

    /**
     * Always ends by throwing. The session is invalidated and a fatal alert queued first: Errors
     * get 80 and are rethrown unchanged, an AlertException supplies its own code, and any other
     * Throwable gets 80 and is wrapped in an SSLException with the original as cause.
     */
    private void handleException(Throwable e) throws SSLException {
        this.invalidateSession();
        int alert;
        if (e instanceof Error) {
            this.sendAlert(2, 80);
            throw (Error) e;
        } else {
            if (e instanceof AlertException) {
                alert = ((AlertException) e).getAlertCode();
            } else {
                alert = 80;
            }

            this.sendAlert(2, alert);
            SSLException sslException = new SSLException(e.getMessage());
            sslException.initCause(e);
            throw sslException;
        }
    }

    private void invalidateSession() {
        SSLSession session = this.handshaker.getSession();
        if (session != null) {
            session.invalidate();
        }

    }

    public synchronized void initInboundCipher(CipherSuite suite, SecretKey key, byte[] iv, SecretKey macKey, boolean macFlag) {
        try {
            JsafeJCE provider = this.context.getConfig().provider;
            String transformation = suite.getCipherTransformation();
            // Cipher choice: a suite without a transformation gets a MAC-only cipher, an AEAD
            // suite gets GCM, and otherwise a positive block size picks the block variant and zero
            // the stream variant.
            if (transformation == null) {
                this.inboundCipher = new PlainInboundCipher(this.protocolVersion, suite, macKey, macFlag, provider);
            } else {
                Cipher cipher = Cipher.getInstance(transformation, provider);
                if (DebugLog.keyDebug) {
                    DebugLog.log("***Created and initialized decryption cipher");
                    DebugLog.log("CipherAlg: " + transformation);
                }

                if (suite.isAead()) {
                    this.inboundCipher = new GcmInboundCipher(this.protocolVersion, cipher, key, iv);
                } else if (cipher.getBlockSize() > 0) {
                    this.inboundCipher = new BlockInboundCipher(this.protocolVersion, suite, cipher, key, iv, macKey, macFlag, provider);
                } else {
                    this.inboundCipher = new StreamInboundCipher(this.protocolVersion, suite, cipher, key, macKey, macFlag, provider);
                }
            }

        } catch (GeneralSecurityException e) {
            throw new KeyExchangeException(e);
        }
    }

    public synchronized void initOutboundCipher(CipherSuite suite, SecretKey key, byte[] iv, SecretKey macKey, boolean macFlag) {
        // Buffered plaintext is sealed under the old cipher before it is replaced, so no record
        // mixes keys.
        this.flushOutbound();

        try {
            JsafeJCE provider = this.context.getConfig().provider;
            String transformation = suite.getCipherTransformation();
            if (transformation == null) {
                this.outboundCipher = new PlainOutboundCipher(this.protocolVersion, suite, macKey, macFlag, provider);
            } else {
                Cipher cipher = Cipher.getInstance(transformation, provider);
                if (DebugLog.keyDebug) {
                    DebugLog.log("***Created and initialized encryption cipher");
                    DebugLog.log("CipherAlg: " + suite.getCipherTransformation());
                }

                if (suite.isAead()) {
                    this.outboundCipher = new GcmOutboundCipher(this.protocolVersion, cipher, key, iv);
                } else if (cipher.getBlockSize() > 0) {
                    this.outboundCipher = new BlockOutboundCipher(this.protocolVersion, suite, cipher, key, iv, macKey, macFlag, provider, this.context.getRandom());
                } else {
                    this.outboundCipher = new CipherEncryptor(this.protocolVersion, suite, cipher, key, macKey, macFlag, provider);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new KeyExchangeException(e);
        }

        // The new cipher inherits the current fragment limit, since `setMaxOutboundFragment` only
        // reached the previous cipher.
        this.outboundCipher.setMaxFragmentLength(this.maxOutboundFragment);
    }

    public synchronized void setProtocolVersion(ProtocolVersion version) {
        // Records already buffered are flushed so they carry the old header version. Once set, the
        // version cannot change; an attempt raises alert 40.
        this.flushOutbound();
        if (this.protocolVersion != null && version != this.protocolVersion) {
            throw new AlertException("Peer attempted to renegotiate protocol version. (current=" + this.protocolVersion + ", proposed=" + version + ")", 40);
        } else {
            this.protocolVersion = version;
        }
    }

    public synchronized void setMaxOutboundFragment(int size) {
        // Accepts 1 to 16384. If more than the new size is already buffered, that data is flushed
        // first so the limit can be lowered below the position.
        if (size >= 1 && size <= 16384) {
            if (this.outboundBuffer.position() > size) {
                this.flushOutbound();
            }

            this.maxOutboundFragment = size;
            this.outboundBuffer.limit(size);
            this.outboundCipher.setMaxFragmentLength(size);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public synchronized void sendHandshakeMessage(int contentType, ByteBuffer message) {
        // Messages arriving after the outbound side closed are dropped silently.
        if (!this.outboundClosed) {
            if (contentType != 22 && contentType != 20) {
                throw new AlertException("Handshaker attempted to send message with unexpected content type: " + contentType, 80);
            } else {
                boolean isFinished = false;
                if (contentType == 20) {
                    this.changeCipherSent = true;
                } else if (message.get(message.position()) == 20) {
                    this.changeCipherSent = false;
                    this.encryptionActive = true;
                    isFinished = true;
                }

                this.queueOutbound(contentType, message);
                if (isFinished) {
                    this.flushOutbound();
                    this.lastHandshakeRecord = (ByteBuffer) this.outboundRecords.getLast();
                }

            }
        }
    }

    public synchronized void sendAlert(int level, int description) {
        if (DebugLog.recordDebug) {
            DebugLog.log("***SEND Alert " + (level == 2 ? "Fatal" : "Warning") + ", " + AlertDescriptions.describe(description));
        }

        if (!this.outboundClosed) {
            ByteBuffer alert = ByteBuffer.allocate(2);
            alert.put((byte) level);
            alert.put((byte) description);
            alert.rewind();
            this.queueOutbound(21, alert);
            // Fatal alerts and close_notify are flushed immediately and close the outbound side;
            // other warnings stay buffered and may share a record with later alerts.
            if (level == 2 || description == 0) {
                this.flushOutbound();
                this.outboundClosed = true;
            }
        }

    }

    public synchronized void addTask(Runnable task) {
        // Null tasks are ignored, so they never make `getHandshakeStatus` report NEED_TASK.
        if (task != null) {
            this.pendingTasks.addLast(task);
        }

    }
}

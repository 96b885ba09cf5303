package com.rsa.sslj.keyexchange;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TextUtil;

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

/**
 * Record layer of an SSL/TLS connection: wraps and unwraps records and
 * drives the handshaker.
 */
final class ServerConnectionImpl implements ServerConnection {

    /**
     * The exception message used when a record of unexpected type is
     * received, which usually means the peer is not speaking SSL/TLS.
     */
    private static final String UNRECOGNIZED_RECORD_MESSAGE = "Unrecognized SSL message, plaintext connection?";

    public static final int MAX_PLAINTEXT_SIZE = 16 * 1024; // 16K

    /**
     * Header layout is one type byte, two version bytes and two length bytes.
     */
    public static final int RECORD_HEADER_SIZE = 5;

    public static final int SMALL_BUFFER_SIZE = 320;

    public static final int DEFAULT_FRAGMENT_SIZE = MAX_PLAINTEXT_SIZE;

    public static final int MAX_FRAGMENT_SIZE = MAX_PLAINTEXT_SIZE;

    public static final int MAX_CIPHERTEXT_SIZE = 16704;

    /**
     * Limit on the length field of a received record, and the minimum total space unwrap requires
     * in its destination buffers.
     */
    public static final int MAX_CIPHERTEXT_LIMIT = 16704;

    /**
     * 5 + 16704 = 16709 bytes. Each queued record is allocated at this size, and wrap requires
     * this much room in its destination.
     */
    public static final int MAX_RECORD_SIZE = RECORD_HEADER_SIZE + // header
            MAX_CIPHERTEXT_SIZE; // ciphertext

    /**
     * Supplies the configuration, provider, random source and supported suite lists.
     */
    private final CipherSuite cipherSuite;

    private String peerHost;

    /**
     * -1 means no peer port is known.
     */
    private int peerPort = -1;

    // property copied from the cipherSuite(Engine).getConfiguration
    private final FIPS140Mode fipsMode;

    // property copied from the cipherSuite(Engine).getConfiguration
    private final SuiteBMode suiteBMode;

    /**
     * Captured at construction; every task from nextTask runs under this context.
     */
    private final AccessControlContext accessContext;

    /**
     * createHandshaker refuses to run until setClientMode has been called.
     */
    private boolean modeSet;

    private boolean clientMode;

    /**
     * Whether or not application data may be sent.
     */
    private boolean appDataEnabled = false;

    /** Whether or not the session changed when processing a handshake record. */
    private boolean sessionChanged;

    /**
     * While true, inbound Application Data records are rejected as unrecognized.
     */
    private boolean plaintextMode = true;

    /**
     * Application Data records written since the last write cipher change; this count drives
     * first-record splitting.
     */
    private long recordsWritten = 0;

    // 1/n-1 splitting of the first application data record for CBC ciphers
    // on TLS 1.0 and earlier

    private boolean splitFirstRecord = true;

    private boolean splitSupported = true;

    /**
     * Set by setWriteCipher from the mode of the cipher transformation.
     */
    private boolean cbcMode = true;

    /**
     * The negotiated protocol version for this connection.
     */
    private ProtocolVersion version;

    /**
     * Whether or not a closing alert has been queued; no further records are
     * queued after this.
     */
    private boolean outboundClosed;

    /**
     * Whether or not the connection is closed for writing, after a closing
     * alert was sent or a fatal alert was received.
     */
    private boolean failed;

    /** Whether or not we have received a close_notify alert. */
    private boolean inboundClosed;

    /**
     * Before a version is negotiated, the first entry supplies the version field of outgoing
     * record headers.
     */
    private List protocolVersions;

    private List cipherSuites;

    /**
     * Whether or not renegotiation is allowed; passed on to the handshaker.
     */
    private boolean renegotiationAllowed;

    /**
     * If wantClientAuth is true, the client can choose not to authenticate.
     * When "wantClientAuth" is set, "needClientAuth" is set to "false".
     */
    private boolean wantClientAuth;

    /**
     * If needClientAuth is true, the client MUST authenticate itself.
     * When "needClientAuth" is set, "wantClientAuth" is set to "false".
     * Both are only passed to the handshaker in server mode.
     */
    private boolean needClientAuth;

    /**
     * Indicates whether a new or resumed session can be created on this SSL
     * socket.
     */
    private boolean sessionCreationEnabled = ProtocolOptions.getDefaultSessionCreation();

    // UPDATED STATE

    /**
     * Layers used to encrypt/decrypt and sign/verify record data. These start
     * off as plaintext encoder/decoders, and are replaced when the read or
     * write cipher is set.
     */
    private RecordDecoder inboundLayer = new PlaintextDecoder();

    private RecordEncoder outboundLayer = new PlaintextEncoder();

    // INTERNAL STATE

    /** Collection of active tasks that are awaiting processing. */
    private final LinkedList pendingTasks = new LinkedList();

    /**
     * The number of tasks that are active. This is incremented when a task is
     * removed from pendingTasks, and decremented when the task completes. For
     * practical reasons, it is incremented in nextTask and decremented in
     * taskFinished.
     */
    private int activeTasks;

    /**
     * An exception caught from a task submitted to a Connection. The exception
     * is passed back to the Engine when the next wrap is called, in
     * order to avoid throwing an SSLException during Task processing.
     */
    private Throwable taskFailure;

    /** The handshaker for this connection. */
    private HandshakeProcessor handshaker;

    /**
     * The handshaker supplied by unit tests.
     */
    private HandshakeProcessor suppliedHandshaker;

    /** Fragment size used when writing records. */
    private int fragmentSize = DEFAULT_FRAGMENT_SIZE;

    /**
     * Collection of processed records ready to be sent to the output socket.
     * Each record contains as many fragments as possible, limited by the
     * maximum record size.
     */
    private final LinkedList pendingRecords = new LinkedList();

    /** Content type of records currently in progress. */
    private int pendingContentType;

    /** Buffer containing a partial fragment. */
    private final ByteBuffer fragmentBuffer = ByteBuffer.allocate(fragmentSize);

    /**
     * The last buffer added to pendingRecords; when this record is requested by
     * wrap() method, the call will return with the FINISHED status.
     */
    private ByteBuffer markedRecord;

    /**
     * A leftover byte of an alert message split across records, or -1 if
     * there is none.
     */
    private int pendingByte = -1;

    /**
     * Reused single-element arrays for the one-buffer wrap and unwrap overloads; the synchronized
     * callers keep them from being shared concurrently.
     */
    private final ByteBuffer[] dstArray = new ByteBuffer[1];

    private final ByteBuffer[] srcArray = new ByteBuffer[1];

    /**
     * Creates a ServerConnectionImpl that uses the supplied handshaker.
     */
    ServerConnectionImpl(CipherSuite cipherSuite, HandshakeProcessor handshaker) {
        this(cipherSuite);
        // Only used when the handshaker is created, which happens on the first wrap, unwrap or
        // doHandshake.
        this.suppliedHandshaker = handshaker;
    }

    /** Creates an ServerConnectionImpl. */
    ServerConnectionImpl(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
        this.fipsMode = cipherSuite.getConfiguration().fipsMode;
        this.suiteBMode = cipherSuite.getConfiguration().suiteBMode;
        this.accessContext = AccessController.getContext();

        protocolVersions = ProtocolVersion.getSupportedVersions(fipsMode, suiteBMode);
        cipherSuites = CipherSuiteSelector.getDefaultSuites(fipsMode, suiteBMode);
        renegotiationAllowed = true;

        needClientAuth = false;
        wantClientAuth = false;
        splitSupported = ProtocolOptions.isRecordSplittingEnabled();
    }

    /** Sets the host and port of the peer to save in the session. */
    void setPeer(String host, int port) {
        // The handshaker receives host and port when it is created, so later changes could not
        // reach it.
        if (handshaker != null) {
            throw new IllegalStateException();
        }
        // A null host leaves both values unchanged; a port of -1 keeps the previous port.
        if (host != null) {
            peerHost = host;
            if (port != -1) {
                peerPort = port;
            }
        }
    }

    String getPeerHost() {
        return peerHost;
    }

    int getPeerPort() {
        return peerPort;
    }

    synchronized void doHandshake() throws SSLException {
        // A new handshaker is already configured at creation. An existing one is reconfigured only
        // after running tasks finish and it is idle, so changed settings apply to the next
        // handshake.
        if (initHandshaker()) {
            awaitTasks();
            if (!handshaker.isHandshaking()) {
                configureHandshaker();
            }
        }
    }

    /**
     * Returns true only when a handshaker already existed.
     */
    private boolean initHandshaker() {
        if (handshaker == null) {
            handshaker = createHandshaker();
            configureHandshaker();
            return false;
        }
        return true;
    }

    synchronized void closeInbound() throws SSLException {
        if (!inboundClosed) {
            // Any handshake state other than NOT_HANDSHAKING means the close came mid-handshake.
            boolean truncationAttack = getStatus() != ConnectionResult.HandshakeStatus.NOT_HANDSHAKING;
            // Level 2 makes sendAlert flush at once and close the outbound side.
            sendAlert(2, 0);
            inboundClosed = true;
            // A close outside a handshake returns quietly only when the option permits it; every
            // other case throws.
            if (!truncationAttack && ProtocolOptions.allowCloseWithoutNotify()) {
                return;
            }
            // Invalidate SSL session to prevent TCP truncation attack.
            if (version != null && version.compareTo(ProtocolVersion.TLS10) <= 0) {
                invalidateSession();
            }
            throw new SSLException("Inbound closed before receiving peer's"
                    + " close_notify: possible truncation attack?");
        }
    }

    synchronized void closeOutbound() {
        if (!outboundClosed) {
            sendAlert(1, 0);
        }
    }

    synchronized boolean isInboundClosed() {
        return inboundClosed;
    }

    synchronized boolean isFailed() {
        return failed;
    }

    synchronized Runnable nextTask() {
        if (pendingTasks.isEmpty()) {
            return null;
        }
        // Counted before the task runs, so getStatus reports NEED_TASK and inbound handshake
        // records are deferred until it finishes.
        activeTasks++;
        final Runnable task = (Runnable) pendingTasks.removeFirst();
        return new Runnable() {
            public void run() {
                try {
                    AccessController.doPrivileged(new PrivilegedAction() {
                        public Object run() {
                            task.run();
                            return null;
                        }
                    }, accessContext);
                } catch (final Throwable e) {
                    // A failure is stored rather than thrown, and the next wrap rethrows it.
                    recordTaskFailure(e);
                } finally {
                    taskFinished();
                }
            }
        };
    }

    private void awaitTasks() {
        // The caller holds the lock, and wait() releases it so tasks can reach taskFinished.
        while (activeTasks > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private synchronized void taskFinished() {
        activeTasks--;
        if (activeTasks == 0) {
            notifyAll();
        }
    }

    private synchronized void recordTaskFailure(Throwable e) {
        taskFailure = e;
    }

    /**
     * Whether or not renegotiation is allowed on this connection.
     */
    synchronized boolean isRenegotiationAllowed() {
        return renegotiationAllowed;
    }

    /**
     * Order matters: a stored task failure comes first so that wrap gets called to report it;
     * queued tasks come next, then queued output, and only then closure or idleness.
     */
    synchronized ConnectionResult.HandshakeStatus getStatus() {
        if (handshaker == null) {
            return ConnectionResult.HandshakeStatus.NOT_HANDSHAKING;
        }
        if (taskFailure != null) {
            return ConnectionResult.HandshakeStatus.NEED_WRAP;
        }
        if (!pendingTasks.isEmpty()) {
            return ConnectionResult.HandshakeStatus.NEED_TASK;
        }
        if (!pendingRecords.isEmpty() || fragmentBuffer.position() > 0) {
            return ConnectionResult.HandshakeStatus.NEED_WRAP;
        }
        // && binds tighter than ||, so the idle case needs both no running tasks and no handshake
        // in progress.
        if (failed || inboundClosed || activeTasks <= 0
                && !handshaker.isHandshaking()) {
            return ConnectionResult.HandshakeStatus.NOT_HANDSHAKING;
        }
        return activeTasks > 0 ? ConnectionResult.HandshakeStatus.NEED_TASK
                : ConnectionResult.HandshakeStatus.NEED_UNWRAP;
    }

    /**
     * Returns whether client authentication is needed or not.
     * 
     * @return true if client authentication is needed
     */
    synchronized boolean isNeedClientAuth() {
        return needClientAuth;
    }

    /**
     * Returns a session for the connection that has negotiated cipher suites
     * and protocol versions. If no handshake has been performed, then an
     * invalid session is returned.
     * 
     * @return a ServerSession object for this connection
     */
    synchronized ServerSession getSession() {
        ServerSession session = null;
        if (handshaker != null) {
            awaitTasks();
            session = handshaker.getSession();
        }
        // Before any handshake, or if the handshaker has no session, the shared NULL_SESSION is
        // returned rather than null.
        if (session == null) {
            session = ServerSession.NULL_SESSION;
        }
        return session;
    }

    /**
     * Returns true if this connection is configured to be in client mode.
     * 
     * @return true if this connection is configured to be in client mode
     */
    synchronized boolean isClientMode() {
        return clientMode;
    }

    /**
     * If client authentication is not needed, the client can use empty cred.
     * chain.
     * 
     * @return true if wantClientAuth = true && needClientAuth = false.
     */
    synchronized boolean isWantClientAuth() {
        return wantClientAuth;
    }

    /**
     * Sets whether renegotiation is allowed on this connection.
     */
    synchronized void setRenegotiationAllowed(boolean renegotiationAllowed) {
        this.renegotiationAllowed = renegotiationAllowed;
    }

    /**
     * Returns the cipher suites that are currently enabled. If no explicit list
     * has been set, then the engine will return a default list.
     * 
     * @return an array of cipher suite names
     */
    synchronized String[] getEnabledCipherSuites() {
        return TextUtil.toNameArray(computeEnabledSuites());
    }

    private synchronized List computeEnabledSuites() {
        List suites = new ArrayList(cipherSuites);
        // The server-side filter applies only after the mode has been set explicitly and is server
        // mode.
        if (modeSet && !clientMode) {
            // Server mode: keep only the suites the engine can serve
            suites.retainAll(cipherSuite.getServerCipherSuites());
        }
        // Automatically remove suites not supported by enabled protocols
        suites.retainAll(CipherSuiteSelector
                .getSuitesForProtocols(protocolVersions));
        return suites;
    }

    /**
     * Sets the list of cipher suites that are currently enabled. An
     * IllegalArgumentException is thrown if the array is null.
     * 
     * @param cipherSuitesToUse
     *            An array of names of the cipher suites to enable for this
     *            socket
     */
    synchronized void setEnabledCipherSuites(String[] cipherSuitesToUse) {
        if (cipherSuitesToUse == null) {
            throw new IllegalArgumentException(
                    "Cipher suite names cannot be null");
        }
        this.cipherSuites = CipherSuiteSelector.fromNames(cipherSuitesToUse);
        // The Suite B check sees the full requested list. Names the engine does not support are
        // then dropped silently.
        CipherSuiteSelector.checkSuiteB(suiteBMode, cipherSuites);
        // Since user can only enable cipher suites supported by engine...
        cipherSuites.retainAll(cipherSuite.getSupportedCipherSuites());
    }

    /**
     * Taken as given: no Suite B check or support filtering.
     */
    synchronized void setEnabledCipherSuites(List cipherSuites) {
        this.cipherSuites = new ArrayList(cipherSuites);
    }

    synchronized String[] getSupportedCipherSuites() {
        return TextUtil.toNameArray(CipherSuiteSelector.getSupportedSuites(fipsMode, suiteBMode));
    }

    /**
     * Returns the names of the protocols that are currently enabled. If no
     * explicit list has been set, then the engine will return a default list.
     * 
     * @return an array of protocol names
     */
    synchronized String[] getEnabledProtocols() {
        return TextUtil.toNameArray(protocolVersions);
    }

    /**
     * Sets the protocols that should be used for encoding and decoding on this
     * connection.
     * 
     * @param protocolsToUse
     *            The names of the protocols to use for this socket
     */
    synchronized void setEnabledProtocols(String[] protocolsToUse) {
        protocolVersions = ProtocolVersion.fromNames(protocolsToUse, fipsMode,
                suiteBMode);
        // Sorted, because the first entry is used as the record version before negotiation. An
        // empty list would make that lookup fail.
        Collections.sort(protocolVersions);
    }

    synchronized void setEnabledProtocols(List protocols) {
        this.protocolVersions = new ArrayList(protocols);
    }

    /**
     * Returns the names of the protocols that are available in this engine
     * instance.
     * 
     * @return an array of protocol names
     */
    synchronized String[] getSupportedProtocols() {
        return TextUtil.toNameArray(ProtocolVersion.getSupportedVersions(fipsMode, suiteBMode));
    }

    synchronized void setWantClientAuth(boolean want) {
        // want and need are mutually exclusive; setting either one clears the other.
        wantClientAuth = want;
        needClientAuth = false;
    }

    synchronized void setNeedClientAuth(boolean need) {
        needClientAuth = need;
        wantClientAuth = false;
    }

    /**
     * Sets the engine to operate in client or server mode.
     * 
     * @param mode
     *            true for client mode, false for server mode
     * @throws IllegalArgumentException
     *             if SSL traffic has already started
     */
    synchronized void setClientMode(boolean mode) {
        if (handshaker != null) {
            throw new IllegalArgumentException(
                    "Cannot change mode after SSL traffic has started");
        }
        clientMode = mode;
        modeSet = true;
    }

    /**
     * Controls whether new connections may cause creation of new SSL sessions.
     * 
     * @param flag
     *            true indicates that sessions may be created; false
     *            indicates that sessions must be reused.
     * @see #isSessionCreationEnabled
     */
    synchronized void setSessionCreationEnabled(boolean flag) {
        sessionCreationEnabled = flag;
    }

    /**
     * Returns true if new connections may cause creation of new SSL sessions.
     * 
     * @return true if engine supports creating new SSL sessions
     * @see #setSessionCreationEnabled
     */
    public synchronized boolean isSessionCreationEnabled() {
        return sessionCreationEnabled;
    }

    synchronized ConnectionResult unwrap(ByteBuffer src, ByteBuffer dest)
            throws SSLException {
        dstArray[0] = dest;
        return unwrap(src, dstArray, 0, 1);
    }

    synchronized ConnectionResult unwrap(ByteBuffer src, ByteBuffer[] dests,
            int destOffset, int destLength) throws SSLException {
        initHandshaker();
        if (inboundClosed) {
            return new ConnectionResult(ConnectionResult.Status.CLOSED,
                    ConnectionResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }
        // The check is on total space across the buffers, not the size of this record, so even a
        // small record needs at least MAX_CIPHERTEXT_LIMIT bytes free.
        if (BufferUtil.remaining(dests, destOffset, destLength) < MAX_CIPHERTEXT_LIMIT) {
            return new ConnectionResult(ConnectionResult.Status.BUFFER_OVERFLOW,
                    getStatus(), 0, 0);
        }
        int packetSize = 0;
        int srcEndPos = src.limit();
        try {
            boolean needMore = true;
            boolean ssl2Record = false;
            // With fewer than five bytes nothing is parsed and underflow is reported, even for a
            // record with a two-byte header.
            if (src.remaining() >= RECORD_HEADER_SIZE) {
                // In server mode a first byte with the high bit set marks an SSLv2-style record.
                // Its two-byte length drops that bit, e.g. 0x80 0x2E gives 46, so 48 bytes in
                // total.
                if (!clientMode
                        && (src.get(src.position()) & 0xFF) >= 0x80) {
                    packetSize =
                            src.getShort(src.position()) & 0x7FFF;
                    needMore =
                            src.remaining() < packetSize + 2;
                    ssl2Record = true;
                } else {
                    // Length sits at offset 3. A length field of 0x0040 means 64 payload bytes, 69
                    // including the header.
                    packetSize = src
                            .getShort(src.position() + 3) & 0xFFFF;
                    needMore =
                            src.remaining() < packetSize + RECORD_HEADER_SIZE;
                }
                // Checked before waiting for more input, so an oversized length fails at once
                // instead of stalling.
                if (packetSize > MAX_CIPHERTEXT_LIMIT) {
                    throw new AlertException(
                            "Ciphertext is too large in received TLS record",
                            22);
                }
            }
            if (needMore) {
                return new ConnectionResult(ConnectionResult.Status.BUFFER_UNDERFLOW,
                        getStatus(), 0, 0);
            }
            if (ssl2Record && !clientMode) {
                // Nothing is consumed, so the caller must resubmit the same bytes once tasks
                // finish.
                if (activeTasks > 0) {
                    return new ConnectionResult(ConnectionResult.Status.OK,
                            ConnectionResult.HandshakeStatus.NEED_TASK, 0, 0);
                }
                ByteBuffer clientHello = ByteBuffer
                        .allocate(MAX_CIPHERTEXT_LIMIT);
                // The SSLv2 record is decoded as handshake content and passed on whole;
                // bytesConsumed includes its two-byte header.
                inboundLayer.decrypt(22, src,
                        clientHello);
                clientHello.flip();
                handshaker.processV2ClientHello(clientHello);
                return new ConnectionResult(ConnectionResult.Status.OK,
                        getStatus(), packetSize + 2, 0);
            }

            int contentType = src.get() & 0xFF;
            int version = src.getShort() & 0xFFFF;
            int payloadSize = src.getShort() & 0xFFFF;

            int payloadStartPos = src.position();
            int payloadEndPos = payloadStartPos + payloadSize;
            // Confines the decoder to this record. The finally block restores the caller's limit
            // on every exit path.
            src.limit(payloadEndPos);

            if (this.version == null) {
                // Until a version is negotiated, only the major byte must be 3, so 0x0301 and
                // 0x0303 both pass. After that, an exact match is required.
                if ((version & 0xFF00) != 0x0300) {
                    throw new AlertException(
                            "Received record has incorrect protocol major version",
                            70);
                }
            }
            else if (version != this.version.getValue()) {
                throw new AlertException(
                        "Received record has incorrect protocol version",
                        70);
            }

            int consumed = 0;
            ConnectionResult.Status outcome = ConnectionResult.Status.OK;
            ConnectionResult.HandshakeStatus handshakeStatus = null;
            if (contentType == 23) {
                if (plaintextMode) {
                    throw new AlertException(UNRECOGNIZED_RECORD_MESSAGE,
                            10);
                }
                if (Debug.isPacket()) {
                    Debug.println("***READ Application Data");
                }
                consumed = inboundLayer.decryptAppData(contentType, src,
                        dests, destOffset, destLength);
            } else
                if (contentType == 21
                        || contentType == 20
                        || contentType == 22) {
                    // Handshake and alert records wait for running tasks. The position is moved
                    // back to the record start and nothing is consumed.
                    if (activeTasks > 0) {
                        src.position(payloadStartPos - RECORD_HEADER_SIZE);
                        return new ConnectionResult(ConnectionResult.Status.OK,
                                ConnectionResult.HandshakeStatus.NEED_TASK, 0, 0);
                    }
                    // Decrypted content cannot exceed the ciphertext, which was already bounded by
                    // this size.
                    ByteBuffer contents =
                            ByteBuffer.allocate(MAX_CIPHERTEXT_LIMIT);
                    inboundLayer.decrypt(contentType, src, contents);
                    contents.flip();

                    if (contentType == 21) {
                        if (processAlertRecord(contents)) {
                            outcome = ConnectionResult.Status.CLOSED;
                        }
                    } else {
                        // enableEncryption(true), called during processMessage, sets this flag;
                        // the result then reports FINISHED for this record.
                        sessionChanged = false;
                        handshaker.processMessage(contentType, contents);
                        assert contents.position() == contents.limit();
                        if (sessionChanged) {
                            handshakeStatus = ConnectionResult.HandshakeStatus.FINISHED;
                        }
                    }
                } else {
                    throw new AlertException(UNRECOGNIZED_RECORD_MESSAGE,
                            10);
                }

            src.position(payloadEndPos);
            return new ConnectionResult(outcome,
                    handshakeStatus == null ? getStatus() : handshakeStatus,
                    payloadSize + RECORD_HEADER_SIZE, consumed);
        } catch (SSLException e) {
            throw e;
        } catch (Throwable e) {
            // handleFailure always throws, so this return is never reached.
            handleFailure(e);
            return null;
        } finally {
            src.limit(srcEndPos);
        }
    }

    /**
     * Processes zero or more SSLv3 alert messages contained in the specified
     * buffer.
     */
    private boolean processAlertRecord(ByteBuffer contents)
            throws SSLException {
        ByteBuffer alert;
        // Alerts are two bytes, and a record may end halfway through one. A byte left from the
        // previous record is placed in front of this one. For example, a 3-byte record yields one
        // alert and keeps 1 byte, and a following 1-byte record completes the second alert.
        if (pendingByte != -1) {
            alert = ByteBuffer.allocate(contents.remaining() + 1);
            alert.put((byte) pendingByte);
            pendingByte = -1;
            alert.put(contents);
            alert.flip();
        } else {
            alert = contents;
        }
        while (alert.remaining() >= 2) {
            int level = alert.get() & 0xFF;
            int description = alert.get() & 0xFF;
            if (Debug.isPacket()) {
                Debug.println("***READ Alert " + (level
                        == 2 ? "Fatal" : "Warning")
                        + ", " + AlertNames.describe(description));
            }
            // The handshaker sees every alert before this method decides whether it fails the
            // connection.
            handshaker.alertReceived(level, description);
            // Warnings close_notify (0), no_certificate (41) and
            // no_renegotiation (100) do not fail the connection
            if (level == 1
                    && (description == 0 || description == 41 || description == 100)) {
                if (description == 0) {
                    // close_notify ends processing: the rest of the record is discarded, and a
                    // close_notify is queued in reply unless a closing alert was already sent.
                    // Returning true makes unwrap report CLOSED.
                    alert.position(alert.limit());
                    inboundClosed = true;
                    closeOutbound();
                    return true;
                }
                continue;
            }
            invalidateSession();
            // A received fatal alert closes both directions without sending anything. Any other
            // warning is answered with a fatal alert.
            if (level == 2) {
                inboundClosed = true;
                failed = true;
                outboundClosed = true;
            } else {
                sendAlert(2, 0);
            }
            throw new SSLException((level == 2 ? "Fatal"
                    : "Warning") + " Alert received: "
                    + AlertNames.describe(description));
        }
        if (alert.hasRemaining()) {
            pendingByte = alert.get() & 0xFF;
        }
        return false;
    }

    synchronized ConnectionResult wrap(ByteBuffer contents, ByteBuffer record)
            throws SSLException {
        srcArray[0] = contents;
        return wrap(srcArray, 0, 1, record);
    }

    synchronized ConnectionResult wrap(ByteBuffer[] srcs, int off, int length,
            ByteBuffer dest) throws SSLException {
        ConnectionResult.Status outcome;
        int consumed = 0;
        int produced = 0;
        initHandshaker();
        if (failed) {
            return new ConnectionResult(ConnectionResult.Status.CLOSED,
                    ConnectionResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }
        // The destination must be able to hold a full-size record, whatever the actual output
        // size.
        if (dest.remaining() < MAX_RECORD_SIZE) {
            return new ConnectionResult(ConnectionResult.Status.BUFFER_OVERFLOW,
                    getStatus(), 0, 0);
        }
        // Cleared before rethrowing, so a task failure is reported by exactly one wrap.
        if (taskFailure != null) {
            final Throwable e = taskFailure;
            taskFailure = null;
            handleFailure(e);
        }
        try {
            ConnectionResult.HandshakeStatus handshakeStatus = null;
            outcome = ConnectionResult.Status.OK;
            // A partial fragment is flushed only when nothing else is queued, so it can keep
            // filling while earlier records drain.
            if (pendingRecords.isEmpty() && fragmentBuffer.position() > 0) {
                flushFragment();
            }
            // Queued handshake and alert records always go out before any application data, one
            // record per call.
            if (!pendingRecords.isEmpty()) {
                ByteBuffer packet = (ByteBuffer) pendingRecords.removeFirst();
                produced = packet.remaining();
                dest.put(packet);
                // Once a closing alert was queued and the last record has drained, the connection
                // is marked failed and wrap reports CLOSED from then on.
                if (outboundClosed && pendingRecords.isEmpty()) {
                    failed = true;
                    outcome = ConnectionResult.Status.CLOSED;
                    handshakeStatus = ConnectionResult.HandshakeStatus.NOT_HANDSHAKING;
                }
                if (packet == markedRecord) {
                    markedRecord = null;
                    handshakeStatus = ConnectionResult.HandshakeStatus.FINISHED;
                }
            } else
                if (appDataEnabled) {
                    long contentSize;
                    if ((contentSize = BufferUtil.remaining(srcs, off, length)) > 0) {
                        // 1/n-1 split. The first record carries 1 byte. If more than one fragment
                        // remains, the second carries at most fragmentSize - 1 bytes. With
                        // fragmentSize 16384 and 20000 bytes, this gives records of 1, 16383 and
                        // 3616 bytes.
                        if (splitFirstRecord) {
                            if (recordsWritten == 0 && contentSize > 1) {
                                // Send the first byte in a record of its own
                                outboundLayer.setFragmentSize(1);
                            } else {
                                if (recordsWritten == 1) {
                                    if (fragmentSize > 1
                                            && contentSize > fragmentSize) {
                                        // Limit first data record size
                                        outboundLayer.setFragmentSize(fragmentSize - 1);
                                    } else {
                                        // Reset size immediately
                                        outboundLayer.setFragmentSize(fragmentSize);
                                    }
                                }
                            }
                        }
                        int pos = dest.position();
                        dest.put((byte) 23);
                        dest.putShort((short) version.getValue());
                        // Length placeholder, overwritten at pos + 3 with the ciphertext length
                        // that encryptAppData returns.
                        dest.putShort((short) 0);
                        if (Debug.isPacket()) {
                            Debug.println("***WRITE Application Data");
                        }
                        dest.putShort(pos + 3, (short) outboundLayer.encryptAppData(23, srcs, off, length, dest));
                        // Consumed is computed from how much the source buffers shrank.
                        consumed = (int) (contentSize - BufferUtil.remaining(srcs, off, length));
                        produced = dest.position() - pos;
                        ++recordsWritten;
                        // Splitting stops after the second record, or after the first when it held
                        // only 1 byte and no split took place.
                        if (splitFirstRecord
                                && (recordsWritten > 1
                                || (recordsWritten == 1 && contentSize == 1))) {
                            splitFirstRecord = false;
                            outboundLayer.setFragmentSize(fragmentSize);
                        }
                    }
                }
            if (handshakeStatus == null) {
                handshakeStatus = getStatus();
            }
            return new ConnectionResult(outcome, handshakeStatus, consumed, produced);
        } catch (Throwable e) {
            handleFailure(e);
        }
        return null;
    }

    private HandshakeProcessor createHandshaker() {
        if (!modeSet) {
            throw new IllegalStateException(
                    "Client/Server mode not yet set.");
        }
        // A supplied handshaker gets its public clientMode field set to match this connection
        // through reflection. Any reflection failure becomes a RuntimeException.
        if (suppliedHandshaker != null) { // ONLY for test
            try {
                Class<?> test = Class
                        .forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker");
                Field field = test.getField("clientMode");
                field.setBoolean(suppliedHandshaker,
                        clientMode);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return suppliedHandshaker;
        }
        Handshaker result;
        if (clientMode) {
            result = new ClientHandshaker(this,
                    cipherSuite, peerHost, peerPort);
        } else {
            result = new ServerHandshaker(this,
                    cipherSuite, peerHost, peerPort);
        }
        return result;
    }

    private void configureHandshaker() {
        // Client-authentication flags reach the handshaker only in server mode.
        if (!clientMode) {
            handshaker.setClientAuth(wantClientAuth, needClientAuth);
        }
        // Stores the filtered list, so getEnabledCipherSuites afterwards reflects what the
        // handshaker was given.
        cipherSuites = computeEnabledSuites();
        handshaker.configure(protocolVersions, cipherSuites,
                renegotiationAllowed);
    }

    /**
     * Pulls the information from the fragment buffer, adds a header, and
     * queues the created record. This ensures that fragments never span
     * records.
     */
    private void flushFragment() {
        if (fragmentBuffer.position() > 0) {
            ByteBuffer record = newRecordBuffer();
            record.put((byte) pendingContentType);
            // Before negotiation the header carries the first enabled protocol.
            record.putShort((short) (version == null ? ((ProtocolVersion)protocolVersions.get(0)).getValue() : version
                    .getValue()));
            record.putShort((short) 0); // Set when finished
            // Write data to the record
            fragmentBuffer.flip();
            outboundLayer.encrypt(pendingContentType, fragmentBuffer,
                    record);
            // flip() shrank the limit to the data length. This restores it to fragmentSize for the
            // next fragment.
            fragmentBuffer.limit(fragmentSize);
            fragmentBuffer.rewind();
            // Fix the content length for this record
            record.putShort(3, (short) (record.position() - RECORD_HEADER_SIZE));
            record.flip();
            pendingRecords.addLast(record);
        }
    }

    private ByteBuffer newRecordBuffer() {
        return ByteBuffer.allocate(MAX_RECORD_SIZE);
    }

    /**
     * Adds data to the buffered fragment, flushing it into a record whenever
     * it is full or the content type changes.
     */
    private void bufferFragment(int contentType, ByteBuffer contents) {
        // A change of content type flushes first, so a record never mixes types.
        if (contentType != pendingContentType) {
            flushFragment();
        }
        pendingContentType = contentType;
        int limit = contents.limit();
        while (contents.hasRemaining()) {
            // Copies only what fits, by narrowing the source limit for one pass. With 16384 free
            // space, 10000 buffered and 8000 incoming, 6384 bytes fill the fragment, it is
            // flushed, and 1616 bytes start the next. The caller's limit is restored after each
            // pass.
            if (contents.remaining() > fragmentBuffer.remaining()) {
                contents.limit(contents.position()
                        + fragmentBuffer.remaining());
            }
            fragmentBuffer.put(contents);
            contents.limit(limit);
            if (!fragmentBuffer.hasRemaining()) {
                flushFragment();
            }
        }
    }

    /**
     * Invalidates the session, queues a fatal alert and rethrows the failure
     * as an SSLException (errors are rethrown as they are).
     */
    private void handleFailure(Throwable t) throws SSLException {
        invalidateSession();
        // Errors trigger the same fatal alert and are rethrown unchanged. Every path through this
        // method throws.
        if (t instanceof Error) {
            sendAlert(2, 80);
            throw (Error) t;
        }
        int alertDescription;
        if (t instanceof AlertException) {
            alertDescription = ((AlertException) t).getDescription();
        } else {
            alertDescription = 80;
        }
        sendAlert(2, alertDescription);
        SSLException newException = new SSLException(t.getMessage());
        newException.initCause(t);
        throw newException;
    }

    /**
     * Requires a handshaker; wrap and unwrap create one before any path that reaches here.
     */
    private void invalidateSession() {
        SSLSession session = handshaker.getSession();
        if (session != null) {
            session.invalidate();
        }
    }

    public synchronized void setReadCipher(CipherSuiteSelector suite, SecretKey cipherKey,
            byte[] cipherIv, SecretKey macKey, boolean macMultiplete) {
        try {
            plaintextMode = true;
            JsafeJCE jsafeJCE = cipherSuite.getConfiguration().provider;
            String cipherAlg = suite.getCipherAlgorithm();
            // Decoder choice: no cipher algorithm means MAC only; then AEAD; then a block cipher
            // when the block size is positive; otherwise a stream cipher.
            if (cipherAlg == null) {
                inboundLayer = new MacOnlyDecoder(version, suite, macKey,
                        macMultiplete, jsafeJCE);
            } else {
                Cipher cipher = Cipher.getInstance(cipherAlg, jsafeJCE);
                if (Debug.isVerbose()) {
                    Debug.println("***Created and initialized decryption cipher");
                    Debug.println("CipherAlg: " + cipherAlg);
                    Debug.println("CipherKey: (not shown)");
                }
                if (suite.isAead()) {
                    inboundLayer = new AeadDecoder(version, cipher, cipherKey,
                            cipherIv);
                } else {
                    if (cipher.getBlockSize() > 0) {
                        inboundLayer = new BlockCipherDecoder(version, suite, cipher,
                                cipherKey, cipherIv, macKey, macMultiplete,
                                jsafeJCE);
                    } else {
                        inboundLayer = new StreamCipherDecoder(version, suite, cipher,
                                cipherKey, macKey, macMultiplete, jsafeJCE);
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CipherSetupException(e);
        }
    }

    public synchronized void setWriteCipher(CipherSuiteSelector suite, SecretKey cipherKey,
            byte[] cipherIv, SecretKey macKey, boolean macMultiplete) {
        /*
         * Flush any data to ensure that pending data is encrypted using the
         * old outbound layer
         */
        flushFragment();
        // Recomputed on every write cipher change. For example, "AES/CBC/NoPadding" sets it, while
        // MAC-only and non-CBC transformations leave it false. onWriteCipherChanged then reads it.
        cbcMode = false;
        try {
            JsafeJCE jsafeJCE = cipherSuite.getConfiguration().provider;
            String cipherAlg = suite.getCipherAlgorithm();
            if (cipherAlg == null) {
                outboundLayer = new MacOnlyEncoder(version, suite, macKey,
                        macMultiplete, jsafeJCE);
            } else {
                String[] cipherSuiteParts = cipherAlg.split("/");
                if (cipherSuiteParts.length >= 2) {
                    if (cipherSuiteParts[1].equalsIgnoreCase("cbc")) {
                        cbcMode = true;
                    }
                }
                Cipher cipher = Cipher.getInstance(cipherAlg, jsafeJCE);
                if (Debug.isVerbose()) {
                    Debug.println("***Created and initialized encryption cipher");
                    Debug.println("CipherAlg: " + suite.getCipherAlgorithm());
                    Debug.println("CipherKey: (not shown)");
                }
                if (suite.isAead()) {
                    outboundLayer = new AeadEncoder(version, cipher, cipherKey,
                            cipherIv);
                } else {
                    if (cipher.getBlockSize() > 0) {
                        outboundLayer = new BlockCipherEncoder(version, suite, cipher,
                                cipherKey, cipherIv, macKey, macMultiplete,
                                jsafeJCE, cipherSuite.getRandom());
                    } else {
                        outboundLayer = new StreamCipherEncoder(version, suite, cipher,
                                cipherKey, macKey, macMultiplete, jsafeJCE);
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CipherSetupException(e);
        }
        // The new layer starts with the current fragment size, not any size left over from
        // splitting.
        outboundLayer.setFragmentSize(fragmentSize);
    }

    public synchronized void setVersion(ProtocolVersion version) {
        // Flushes first, so buffered data goes out with the header version it was queued under.
        // Once set, the version may not be replaced by a different one.
        flushFragment();
        if (this.version != null && version != this.version) {
            throw new AlertException("Peer attempted to renegotiate"
                    + " protocol version. (current=" + this.version
                    + ", proposed=" + version + ")",
                    40);
        }
        this.version = version;
    }

    public synchronized void setFragmentSize(int sz) {
        // The accepted range is 1 to 16384. The buffer was allocated at 16384, so the new limit
        // always fits its capacity.
        if (sz < 1 || sz > MAX_PLAINTEXT_SIZE) {
            throw new IllegalArgumentException();
        }
        // Buffered data beyond the new size is flushed before the limit shrinks.
        if (fragmentBuffer.position() > sz) {
            flushFragment();
        }
        fragmentSize = sz;
        fragmentBuffer.limit(sz);
        outboundLayer.setFragmentSize(sz);
    }

    public synchronized void writeRecord(int contentType,
            ByteBuffer contents) {
        if (outboundClosed) {
            // Silently ignore all future messages if a closing alert has
            // already been queued.
            return;
        }
        // Only handshake and ChangeCipherSpec types are accepted here; alerts go through
        // sendAlert.
        if (contentType != 22
                && contentType != 20) {
            throw new AlertException(
                    "Handshaker attempted to send message with unexpected "
                            + "content type: " + contentType,
                    80);
        }
        bufferFragment(contentType, contents);
    }

    public void enableEncryption(boolean enableAppData) {
        plaintextMode = false;
        if (enableAppData) {
            appDataEnabled = true;
            sessionChanged = true;
        }
    }

    public synchronized void onWriteCipherChanged(boolean enableAppData) {
        recordsWritten = 0;
        // Splitting applies only when enabled, the new cipher is CBC and the version is TLS 1.0 or
        // lower. The version must already be set.
        splitFirstRecord = splitSupported && cbcMode && version.getValue() <= ProtocolVersion.TLS10.getValue();
        flushFragment();
        if (enableAppData) {
            appDataEnabled = true;
            // The flush above puts the last handshake output into the queue; wrap reports FINISHED
            // when that record is sent. With enableAppData true, at least one record must be
            // queued, because getLast throws on an empty list.
            markedRecord = (ByteBuffer) pendingRecords.getLast();
        }
    }

    public synchronized void sendAlert(int level, int description) {
        if (Debug.isPacket()) {
            Debug.println("***SEND Alert "
                    + (level == 2 ? "Fatal" : "Warning")
                    + ", " + AlertNames.describe(description));
        }
        // The alert is logged even when it is then dropped.
        if (outboundClosed) {
            // Silently ignore all future alerts once a closing alert has
            // already been queued.
            return;
        }
        ByteBuffer alert = ByteBuffer.allocate(2);
        alert.put((byte) level);
        alert.put((byte) description);
        alert.rewind();
        bufferFragment(21, alert);
        // A fatal alert or close_notify is flushed into its own record at once, and nothing more
        // is queued after it.
        if (level == 2
                || description == 0) {
            flushFragment();
            outboundClosed = true;
        }
    }

    public synchronized void addTask(Runnable task) {
        if (task == null) {
            return;
        }
        pendingTasks.addLast(task);
    }
}

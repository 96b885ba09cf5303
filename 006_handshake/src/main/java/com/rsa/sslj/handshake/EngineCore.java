package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Conversions;
import com.rsa.jsse.engine.util.Debug;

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
 * Record layer and connection state of an SSL engine. Frames, encrypts and
 * decrypts records and drives the handshaker.
 */

final class EngineCore implements ConnectionControl {
	/**
	 * Thrown as unexpected_message when the record type is unknown or application data arrives
	 * before a ChangeCipherSpec has been processed.
	 */
	private static final String UNRECOGNIZED_MESSAGE = "Unrecognized SSL message, plaintext connection?";

	public static final int MAX_FRAGMENT_SIZE = 16 * 1024;
	public static final int RECORD_HEADER_SIZE = 5;

	public static final int MAX_MAC_OVERHEAD = 64 * 5;

	public static final int MAX_PLAINTEXT_FRAGMENT = 0x4000;

	public static final int DEFAULT_FRAGMENT_SIZE = 0x4000;

	/**
	 * 0x4140 is 16384 + 320, i.e. MAX_PLAINTEXT_FRAGMENT plus MAX_MAC_OVERHEAD, so 16704 bytes.
	 */
	public static final int MAX_CIPHERTEXT_SIZE = 0x4140;

	public static final int MAX_COMPRESSED_SIZE = 0x4140;

	/**
	 * 16704 + 5 = 16709 bytes. This is the room every wrap requires and the size of every queued
	 * outgoing record buffer.
	 */
	public static final int MAX_RECORD_SIZE = MAX_COMPRESSED_SIZE
			+ RECORD_HEADER_SIZE;

	private final ServerContext context;
    private String peerHost;
    private int peerPort;
    private byte[] sessionId;

	private final FIPS140Mode fipsMode;
	private final SuiteBMode suiteBMode;
	private final AccessControlContext accessContext;
	private boolean modeSet;
	private boolean clientMode;
	private boolean appDataEnabled;
	private boolean recordResult;
	private boolean encryptionPending = true;
	private ProtocolSelector protocolVersion;
	private boolean outboundClosed;
	private boolean outboundDone;
	private boolean inboundClosed;

    private List enabledProtocols;
    private List enabledCipherSuites;
    private boolean sessionCreation;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean recordSplitEnabled;
	private RecordDecryptor readCipher;
	private RecordEncryptor writeCipher;
	private final LinkedList pendingTasks;
	private int activeTasks;
	private Throwable taskFailure;
	private Handshaker handshaker;
	private Handshaker handshakerOverride;
	private int maxFragmentSize;
	private final LinkedList outboundQueue;
	private int pendingContentType;
	private final ByteBuffer pendingPlaintext;
	private ByteBuffer finishedBuffer;
	private int pushedBackByte;

	private final ByteBuffer[] readBufferArray;
	private final ByteBuffer[] writeBufferArray;

    EngineCore(ServerContext context, Handshaker handshaker) {
        this(context);
        handshakerOverride = handshaker;
    }

    EngineCore(ServerContext context) {
    	peerPort = -1;
        sessionId = null;
        appDataEnabled = false;
        encryptionPending = true;
        recordSplitEnabled = JsseSecurityProperties.isRenegotiationEnabled();
        readCipher = new InitialRecordReader();
        writeCipher = new InitialRecordWriter();
        pendingTasks = new LinkedList();
        maxFragmentSize = 0x4000;
        outboundQueue = new LinkedList();
        // The capacity stays 16384; setMaxFragmentSize only moves the limit, which is why it
        // rejects values above MAX_PLAINTEXT_FRAGMENT.
        pendingPlaintext = ByteBuffer.allocate(maxFragmentSize);
        pushedBackByte = -1;
        readBufferArray = new ByteBuffer[1];
        writeBufferArray = new ByteBuffer[1];

        this.context = context;
        fipsMode = context.getConfig().fipsMode;
        suiteBMode = context.getConfig().suiteBMode;
		accessContext = AccessController.getContext();
		enabledProtocols = ProtocolSelector.getSupported(fipsMode, suiteBMode);
		enabledCipherSuites = CipherSuites.getDefaultSuites(fipsMode, suiteBMode);
		sessionCreation = true;
		wantClientAuth = false;
		needClientAuth = false;
	}

	/**
	 * Remember the host and port of the peer. Must be called before beginning
	 * the handshake.
	 */
	void setPeerAddress(String peerHost, int peerPort) {
		if (handshaker != null) {
			throw new IllegalStateException();
		}

		// A null host leaves both host and port unchanged, and port -1 keeps the previous port.
		if (peerHost != null) {
			this.peerHost = peerHost;

			if (peerPort != -1) {
				this.peerPort = peerPort;
			}
		}
	}

	/**
	 * Return the hostname/IP address of the peer endpoint.
	 */
	String getPeerHost() {
		return peerHost;
	}

	/**
	 * Return the port number of the peer endpoint.
	 */
	int getPeerPort() {
		return peerPort;
	}

	/**
	 * Set the ID of the session to resume. Must be called before beginning the
	 * handshake.
	 */
	void setSessionId(byte[] sessionId) {
		if (handshaker != null) {
			throw new IllegalStateException();
		}

		this.sessionId = sessionId;
	}

	/**
	 * Create the handshaker on first use. If it already exists, wait for
	 * running delegated tasks and reconfigure it when no handshake is in
	 * progress.
	 */
	synchronized void pumpHandshake() throws SSLException {
		// A new handshaker is configured in ensureHandshaker. An existing one is reconfigured only
		// between handshakes.
		if (ensureHandshaker()) {
			waitForTasks();

			if (!handshaker.isHandshaking()) {
				configureHandshaker();
			}
		}
	}

	/**
	 * Create and configure the handshaker if there is none yet. Return true if
	 * a handshaker already existed, false if it was just created.
	 */
	private boolean ensureHandshaker() {
		if (handshaker == null) {
            handshaker = createHandshaker();
			configureHandshaker();
			return false;
		}

		return true;
	}

	/**
	 * No more incoming records will be accepted. Sends a close_notify and
	 * throws if the peer's close_notify was not received while a handshake
	 * was in progress or the security properties require it.
	 */
	synchronized void closeInbound() throws SSLException {
		if (!inboundClosed) {
			// Computed before sendAlert, because queuing the alert makes getHandshakeStatus report
			// NEED_WRAP.
			boolean inHandshake = (getHandshakeStatus() != EngineResult.HandshakeStatus.NOT_HANDSHAKING);

			// fatal level, close_notify
			sendAlert(2, 0);

			inboundClosed = true;

			if (inHandshake
					|| !JsseSecurityProperties
							.isSocketShutdownNoCloseNotify()) {
				if (protocolVersion != null
						&& protocolVersion.compareTo(ProtocolSelector.TLS_V1) <= 0) {
					// The session is invalidated only when the negotiated version is TLS_V1 or
					// lower.
					invalidateSession();
				}

				throw new SSLException(
						"Inbound closed before receiving peer's close_notify: possible truncation attack?");
			}
		}
	}

	/**
	 * Send a warning close_notify unless the outbound side is already closed.
	 */
	synchronized void closeOutbound() {
		if (!outboundClosed) {
			sendAlert(1, 0);
		}
	}

	/**
	 * Return boolean indicating whether any additional incoming network data
	 * should be accepted.
	 */
	synchronized boolean isInboundClosed() {
		return inboundClosed;
	}

	/**
	 * Return boolean indicating whether all outbound data has been written
	 * after the outbound side was closed.
	 */
	synchronized boolean isOutboundDone() {
		return outboundDone;
	}

	/**
	 * Create a delegated task to allow a handshake step to run. Return null if
	 * no tasks are currently available.
	 */
	synchronized Runnable takeDelegatedTask() {
		if (pendingTasks.isEmpty()) {
			return null;
		}

		activeTasks++;
		// The count goes up before the task is handed out, and the finally block below lowers it
		// even when the task throws, so waiters are always woken.
		final Runnable task = (Runnable) pendingTasks.removeFirst();
		return new Runnable() {
			@Override
			public void run() {
				try {
					// Runs with the access control context captured at construction, not that of
					// the thread calling run.
					AccessController.doPrivileged(new PrivilegedAction() {
						@Override
						public Object run() {
							task.run();
							return null;
						}
					}, accessContext);
				} catch (Throwable t) {
					recordTaskFailure(t);
				} finally {
					taskFinished();
				}
			}
		};
	}

	/**
	 * Block until no delegated task is running.
	 */
	private void waitForTasks() {
		// Callers hold the monitor, and wait releases it so taskFinished can run. Interruption is
		// turned into a RuntimeException.
		while (activeTasks > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Notify engine that a delegated task has finished running.
	 */
	private synchronized void taskFinished() {
		--activeTasks;

		if (activeTasks == 0) {
			notifyAll();
		}
	}

	/**
	 * Save the failure of a delegated task so that the next wrap can report it.
	 */
	private synchronized void recordTaskFailure(Throwable t) {
		taskFailure = t;
	}

	/**
	 * Returns boolean indicating whether new sessions may be created
	 * 
	 * @return boolean indicating whether new sessions may be created
	 */
	synchronized boolean isSessionCreation() {
		return sessionCreation;
	}

	/**
	 * Return the engine's current handshake status.
	 */
	synchronized EngineResult.HandshakeStatus getHandshakeStatus() {

		if (handshaker == null) {
			return EngineResult.HandshakeStatus.NOT_HANDSHAKING;
		}

		// A saved task failure comes first: NEED_WRAP sends the caller into wrap, where the
		// failure is thrown.
		if (taskFailure != null) {
			return EngineResult.HandshakeStatus.NEED_WRAP;
		}

		if (!pendingTasks.isEmpty()) {
			return EngineResult.HandshakeStatus.NEED_TASK;
		}

		if (!outboundQueue.isEmpty() || pendingPlaintext.position() > 0) {
			return EngineResult.HandshakeStatus.NEED_WRAP;
		}

		// Once queued output is drained, a closed side ends handshaking, whatever the handshaker
		// state.
		if (outboundDone || inboundClosed
				|| (activeTasks <= 0 && !handshaker.isHandshaking())) {
			return EngineResult.HandshakeStatus.NOT_HANDSHAKING;
		}

		return (activeTasks > 0) ? EngineResult.HandshakeStatus.NEED_TASK
				: EngineResult.HandshakeStatus.NEED_UNWRAP;
	}

	/**
	 * Returns boolean indicating whether the want client authentication flag is
	 * true
	 * 
	 * @return boolean indicating whether the want client authentication flag is
	 *         true
	 */

	synchronized boolean isWantClientAuth() {
		return wantClientAuth;
	}

	/**
	 * Return the current session, waiting for running delegated tasks first.
	 * Returns the null session if there is none.
	 */
	synchronized SessionImpl getSession() {
		SessionImpl session = null;

		if (handshaker != null) {
			waitForTasks();
			session = handshaker.getSession();
		}

		if (session == null) {
			session = SessionImpl.NULL_SESSION;
		}

		return session;
	}

	/**
	 * Method getUseClientMode()
	 * 
	 * @return
	 */
	synchronized boolean getUseClientMode() {
		return clientMode;
	}

	/**
	 * Method isNeedClientAuth()
	 * 
	 * @return
	 */

	synchronized boolean isNeedClientAuth() {
		return needClientAuth;
	}

	/**
	 * Determines if new session creation is enabled
	 * 
	 * @param sessionCreation
	 *            indicating whether new sessions may be created
	 */
	synchronized void setSessionCreation(boolean sessionCreation) {
		this.sessionCreation = sessionCreation;
	}

	/**
	 * Return the enabled cipher suites that can be negotiated.
	 */
	synchronized String[] getEnabledCipherSuites() {
		return Conversions.toStringArray(negotiableSuites());
	}

	private synchronized List negotiableSuites() {
		List suites = new ArrayList(enabledCipherSuites);

		// Server suites restrict the list only once server mode has been chosen explicitly.
		if (modeSet && !clientMode) {
			suites.retainAll(context.getServerCipherSuites());
		}

        suites.retainAll( CipherSuites.forProtocols( enabledProtocols ) );

        return suites;
    }

    synchronized void setEnabledCipherSuites(String[] suites) {
        if (suites == null) throw new IllegalArgumentException("Cipher suite names cannot be null");

        enabledCipherSuites = CipherSuites.fromNames(suites);

        CipherSuites.checkSuiteB(suiteBMode, enabledCipherSuites);

        enabledCipherSuites.retainAll(context.getAvailableCipherSuites());
    }

    synchronized void setCipherSuiteList( List suites ) {
        enabledCipherSuites = new ArrayList( suites );
    }

	synchronized String[] getSupportedCipherSuites() {
		return Conversions
				.toStringArray(CipherSuites.getSupportedSuites(fipsMode, suiteBMode));
	}

	synchronized String[] getEnabledProtocols() {
		return Conversions.toStringArray(enabledProtocols);
	}

	synchronized void setEnabledProtocols(String[] protocols) {
		enabledProtocols = ProtocolSelector.fromNames(protocols, fipsMode, suiteBMode);
		Collections.sort(enabledProtocols);
	}

    synchronized void setProtocolList( List protocols ) {
        enabledProtocols = new ArrayList( protocols );
    }

	/**
	 * Return the supported protocol versions
	 */
	synchronized String[] getSupportedProtocols() {
		return Conversions.toStringArray(ProtocolSelector.getSupported(
				fipsMode, suiteBMode));
	}

	/**
	 * Set the Need Client Auth flag
	 */
	synchronized void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
		// needClientAuth and wantClientAuth are mutually exclusive: setting one clears the other.
		this.wantClientAuth = false;
	}

	/**
	 * Set the Want Client Auth flag
	 */
	synchronized void setWantClientAuth(boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
		this.needClientAuth = false;
	}

	/**
	 * Set whether or not this engine works in client mode.
	 * 
	 * @param useClientMode
	 *            boolean indicating whether or not to act as a client
	 * @throws IllegalArgumentException
	 *             if the handshaker has already been created
	 */
	synchronized void setUseClientMode(boolean useClientMode) {
		if (handshaker != null) {
			throw new IllegalArgumentException(
					"Cannot change mode after SSL traffic has started");
		}

		this.clientMode = useClientMode;
		modeSet = true;
	}

	synchronized void setRecordSplit(boolean v) {
		recordSplitEnabled = v;
	}

	/**
	 * Method isRecordSplitEnabled()
	 */
	@Override
	public synchronized boolean isRecordSplitEnabled() {
		return recordSplitEnabled;
	}

	/*
	 * ================================================================ ENGINE
	 * INPUT AND OUTPUT FUNCTIONS
	 * ================================================================
	 */

	/**
	 * Unwrap one record of data received from the peer into a single
	 * destination buffer.
	 */
	synchronized EngineResult unwrap(ByteBuffer encBuf, ByteBuffer appBuf)
			throws SSLException {
		readBufferArray[0] = appBuf;
		return unwrapBuffers(encBuf, readBufferArray, 0, 1);
	}

    /**
     * Consumes at most one complete record from the input buffer. Application
     * data goes to the destination buffers, which must have room for
     * MAX_CIPHERTEXT_SIZE bytes; other records go to the handshaker or the
     * alert processing.
     */
	synchronized EngineResult unwrapBuffers(ByteBuffer encBuf,
			ByteBuffer[] appBufs, int offset, int length) throws SSLException {

		ensureHandshaker();

		if (inboundClosed) {
			return new EngineResult(EngineResult.ResultStatus.CLOSED,
					EngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
		}

		// Room for a full ciphertext is required even for handshake or alert records, which
		// produce no application bytes.
		if (BufferUtil.remaining(appBufs, offset, length) < MAX_CIPHERTEXT_SIZE) {
			return new EngineResult(EngineResult.ResultStatus.BUFFER_OVERFLOW,
					getHandshakeStatus(), 0, 0);
		}

		int oldLimit = encBuf.limit();

		try {
			boolean incomplete = true;
			boolean v2Hello = false;
            int packetSize = 0;

            if (encBuf.remaining() >= RECORD_HEADER_SIZE) {

                /*
                 * A set high bit in the first byte marks an SSLv2-format
                 * Client Hello, which is only accepted outside client mode.
                 */
                if (!clientMode
                        && ((encBuf.get(encBuf.position()) & 0x00FF) >= 128)) {
                    // An SSLv2 header is two bytes with the top bit as a flag. For example, 0x80
                    // 0x2E gives 46, so the packet is 48 bytes.
                    packetSize = encBuf.getShort(encBuf.position()) & 0x7FFF;
                    incomplete = encBuf.remaining() < packetSize + 2;
                    v2Hello = true;
                } else {
                    // The length sits at offset 3, after type (1 byte) and version (2 bytes). For
                    // example, 16 03 01 00 30 means a 48 byte body and a 53 byte record.
                    packetSize = encBuf.getShort(encBuf.position() + 3) & 0xFFFF;
                    incomplete = encBuf.remaining() < packetSize + RECORD_HEADER_SIZE;
                }

                // 22: record_overflow
                if (packetSize > MAX_CIPHERTEXT_SIZE) {
                    throw new CodedException("Ciphertext is too large in received TLS record", 22);
                }
            }

            if (incomplete) {
                return new EngineResult(EngineResult.ResultStatus.BUFFER_UNDERFLOW,
                        getHandshakeStatus(), 0, 0);
            }

			// No bytes are consumed while tasks run. A processed SSLv2 hello consumes its 2 byte
			// header plus body.
			if (v2Hello && !clientMode) {
				if (activeTasks > 0) {
					return new EngineResult(EngineResult.ResultStatus.OK,
							EngineResult.HandshakeStatus.NEED_TASK, 0, 0);
				}

				ByteBuffer hello = ByteBuffer.allocate(MAX_CIPHERTEXT_SIZE);
				readCipher.decryptRecord(22, encBuf, hello);
				hello.flip();
				handshaker.processV2ClientHello(hello);
				return new EngineResult(EngineResult.ResultStatus.OK,
						getHandshakeStatus(), packetSize + 2, 0);
			}

			int recordType = (encBuf.get() & 0xFF);
			int version = encBuf.getShort() & 0xFFFF;
			int recordLength = encBuf.getShort() & 0xFFFF;
			int newLimit = encBuf.position() + recordLength;
			// Narrows the buffer to this one record so decryption cannot read into the next one.
			// The finally block restores the limit on every exit.
			encBuf.limit(newLimit);

			// 70: protocol_version
			if (protocolVersion == null) {
				// Before a version is negotiated, only the major byte is checked (0x03xx).
				// Afterwards, records must match the version exactly.
				if ((version & 0xFF00) != 0x0300) {
					throw new CodedException(
							"Received record has incorrect protocol major version",
							70);
				}
			} else if (version != protocolVersion.getVersion()) {
				throw new CodedException(
						"Received record has incorrect protocol version",
						70);
			}

			int produced = 0;
            EngineResult.ResultStatus status = EngineResult.ResultStatus.OK;
            boolean stopping = false;

			// 23: application data; 10: unexpected_message
			if (recordType == 23) {

				// encryptionPending is cleared only by onChangeCipherSpec, so application data is
				// refused until the peer's ChangeCipherSpec has been received.
				if (encryptionPending) {
					throw new CodedException(UNRECOGNIZED_MESSAGE, 10);
				}

				if (Debug.isPacket()) {
					Debug.println("***READ Application Data");
				}

				produced = readCipher.decrypt(recordType, encBuf,
						appBufs, offset, length);
			} else {
				// 21: alert, 20: change_cipher_spec, 22: handshake
				if (recordType != 21 && recordType != 20
						&& recordType != 22) {
					throw new CodedException(UNRECOGNIZED_MESSAGE, 10);
				}

				if (activeTasks > 0) {
					// Rewinds to the start of the record header (newLimit is start + 5 +
					// recordLength), so the whole record is read again once the tasks finish.
					encBuf.position(newLimit - recordLength - RECORD_HEADER_SIZE);
					return new EngineResult(
							EngineResult.ResultStatus.OK,
							EngineResult.HandshakeStatus.NEED_TASK, 0, 0);
				}

				ByteBuffer ibuff = ByteBuffer.allocate(MAX_CIPHERTEXT_SIZE);

				readCipher.decryptRecord(recordType, encBuf, ibuff);

				/* set "position" to "limit" and "limit" to "capacity" */
				ibuff.flip();

				if (recordType == 21) {
					if (processAlerts(ibuff)) {
						status = EngineResult.ResultStatus.CLOSED;
					}
				} else {
					recordResult = false;
					handshaker.processRecord(recordType, ibuff);
					assert ibuff.position() == ibuff.limit();

                    // recordResult is set by onChangeCipherSpec(true) while processRecord runs,
                    // which makes this unwrap report FINISHED.
                    stopping = recordResult;
                }
			}

			encBuf.position(newLimit);
			return new EngineResult(status, (stopping) ? EngineResult.HandshakeStatus.FINISHED : getHandshakeStatus(),
					recordLength + RECORD_HEADER_SIZE, produced);
		} catch (SSLException e) {
			throw e;
		} catch (Throwable e) {
			handleFailure(e);
			// Never reached, because handleFailure always throws.
			return null;
		} finally {
			encBuf.limit(oldLimit);
		}
	}

	/*
	 * Process the alerts in a decrypted alert record. A trailing single byte is
	 * kept for the next record. Returns true when close_notify was received.
	 */
	private boolean processAlerts(ByteBuffer buf) throws SSLException {
		ByteBuffer concatBuf;

		// An alert is two bytes and may straddle records. A byte left over from the previous alert
		// record is joined to the front of this one.
		if (pushedBackByte != -1) {
			concatBuf = ByteBuffer.allocate(buf.remaining() + 1);
			concatBuf.put((byte) pushedBackByte);
			pushedBackByte = -1;
			concatBuf.put(buf);
			concatBuf.flip();
		} else {
			concatBuf = buf;
		}

		// A 3 byte alert record handles one alert and keeps the third byte for the next record.
		while (concatBuf.remaining() >= 2) {
			int level = concatBuf.get() & 0xFF;
			int description = concatBuf.get() & 0xFF;

			if (Debug.isPacket()) {
				Debug.println("***READ Alert "
						+ ((level == 2) ? "Fatal"
								: "Warning") + ", "
						+ ErrorMessages.alertName(description));
			}

			handshaker.alertReceived(level, description);

			// warnings 0, 41 and 100 are tolerated; 0 is close_notify
			if (level != 1
					|| (description != 0 && description != 41 && description != 100)) {

				invalidateSession();

				if (level == 2) {
					inboundClosed = true;
					outboundDone = true;
					outboundClosed = true;
				} else {
					sendAlert(2, 0);
				}

				throw new SSLException(((level == 2) ? "Fatal"
						: "Warning")
						+ " Alert received: "
						+ ErrorMessages.alertName(description));
			} else if (description == 0) {
				// Anything after close_notify is discarded.
				concatBuf.position(concatBuf.limit());

				/* no more incoming data will be accepted from this peer */
				inboundClosed = true;
				// Answers with a warning close_notify unless the outbound side is already closed.
				closeOutbound();
				return true;
			}
		}

		if (concatBuf.hasRemaining()) {
			pushedBackByte = concatBuf.get() & 0xFF;
		}

		return false;
	}

	/**
	 * Wrap a buffer of application data to be sent to the peer.
	 */
	synchronized EngineResult wrap(ByteBuffer appBuf, ByteBuffer netBuf)
			throws SSLException {
		writeBufferArray[0] = appBuf;
		return wrapBuffers(writeBufferArray, 0, 1, netBuf);
	}

	/**
	 * Writes one pending record, or encrypts application data from the source
	 * buffers into one record when nothing is pending and application data is
	 * allowed.
	 */
	synchronized EngineResult wrapBuffers(ByteBuffer[] appBufs, int offset,
			int length, ByteBuffer encBuf) throws SSLException {

		ensureHandshaker();

		if (outboundDone) {
			return new EngineResult(EngineResult.ResultStatus.CLOSED,
					EngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
		}

		// Confirm that the destination buffer can hold a whole record
		if (encBuf.remaining() < MAX_RECORD_SIZE) {
			return new EngineResult(EngineResult.ResultStatus.BUFFER_OVERFLOW,
					getHandshakeStatus(), 0, 0);
		}

		// handleFailure always throws, so a failed delegated task ends this wrap after the fatal
		// alert has been queued.
		if (taskFailure != null) {
			Throwable t = taskFailure;
			taskFailure = null;
			handleFailure(t);
		}

		try {
			EngineResult.ResultStatus status = EngineResult.ResultStatus.OK;
			EngineResult.HandshakeStatus hsStatus = null;
			int consumed = 0;
			int produced = 0;

			/*
			 * Turn buffered plaintext into a record if no record is queued.
			 */
			if (outboundQueue.isEmpty() && pendingPlaintext.position() > 0) {
				flushPlaintext();
			}

			/*
			 * Queued records are written one per call.
			 */
			if (!outboundQueue.isEmpty()) {
				ByteBuffer src = (ByteBuffer) outboundQueue.removeFirst();
				produced = src.remaining();
				encBuf.put(src);

				// The last record queued after the outbound side closed marks the outbound side
				// done.
				if (outboundClosed && outboundQueue.isEmpty()) {
					outboundDone = true;
					status = EngineResult.ResultStatus.CLOSED;
					hsStatus = EngineResult.HandshakeStatus.NOT_HANDSHAKING;
				}

				/*
				 * The record holding the Finished message ends the handshake.
				 */
				if (src == finishedBuffer) {
					hsStatus = EngineResult.HandshakeStatus.FINISHED;
					finishedBuffer = null;
				}
			} else if (appDataEnabled) {
				long remaining = BufferUtil.remaining(appBufs, offset, length);
				if (remaining > 0) {
					int origPosition = encBuf.position();
					// The header is written with length 0 and patched once the encrypted length is
					// known.
					encBuf.put((byte) 23);
					encBuf.putShort((short) (protocolVersion.getVersion()));
					encBuf.putShort((short) 0);

					if (Debug.isPacket()) {
						Debug.println("***WRITE Application Data");
					}

					int encryptedLength = writeCipher.encrypt(
							23, appBufs,
							offset, length, encBuf);

					encBuf.putShort(origPosition + 3, (short) encryptedLength);

					// consumed is the drop in remaining source bytes across the encrypt call.
					consumed = (int) (remaining - BufferUtil
							.remaining(appBufs, offset, length));
					produced = encBuf.position() - origPosition;
				}
			}

			if (hsStatus == null) {
				hsStatus = getHandshakeStatus();
			}

			return new EngineResult(status, hsStatus, consumed, produced);
		} catch (Throwable t) {
			handleFailure(t);
			return null;
		}
	}

    /*
     * Create the handshaker for the configured mode, or hand out the
     * preset one after setting its client mode.
     */
    private Handshaker createHandshaker() {
        // setUseClientMode must be called before the first handshake, wrap or unwrap.
        if (!modeSet) {
            throw new IllegalStateException("Client/Server mode not yet set.");
        }

        if (handshakerOverride != null) {
            try {
                // Passes the chosen mode to the preset handshaker through its public clientMode
                // field.
                Class.forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker").getField( "clientMode" ).setBoolean( handshakerOverride, clientMode );
            } catch (Exception e) {
                throw new RuntimeException( e );
            }
            return handshakerOverride;
        }
		return clientMode ? new SuiteBClientHandshake(this, context, peerHost,
				peerPort, sessionId) : new ServerHandshaker(this,
				context, peerHost, peerPort, sessionId);
	}

	/*
	 * Configure a handshaker object with all appropriate enable flags and
	 * configured capabilities.
	 */
	private void configureHandshaker() {
		if (!clientMode) {
			handshaker.setClientAuth(needClientAuth, wantClientAuth);
		}

		// The narrowed list replaces the enabled suites, so later queries see only negotiable
		// suites.
		enabledCipherSuites = negotiableSuites();
		handshaker.configure(enabledProtocols, enabledCipherSuites,
				sessionCreation);
	}

	/*
	 * Turn buffered pending plaintext into an SSL record, and move to the
	 * pending queue
	 */
	private void flushPlaintext() {
		if (pendingPlaintext.position() > 0) {
			ByteBuffer dst = allocateRecord();

			dst.put((byte) pendingContentType);
			// Before a version is negotiated, records carry the version of the first enabled
			// protocol.
			dst.putShort((short) (protocolVersion == null ? ((ProtocolSelector) enabledProtocols
					.get(0)).getVersion() : protocolVersion.getVersion()));
			dst.putShort((short) 0);

			pendingPlaintext.flip();
			writeCipher.encryptRecord(pendingContentType, pendingPlaintext, dst);

			// flip set the limit to the data length, so the limit is reset to the fragment size
			// and the position to 0.
			pendingPlaintext.limit(maxFragmentSize);
			pendingPlaintext.rewind();

			// Patches the length field at offset 3 with the body length, which is the position
			// minus the 5 header bytes.
			dst.putShort(3, (short) (dst.position() - 5));
			dst.flip();

			outboundQueue.addLast(dst);
		}
	}

	/*
	 * Allocate a buffer for one outgoing record.
	 */
	private ByteBuffer allocateRecord() {
		return ByteBuffer.allocate(MAX_RECORD_SIZE);
	}

	/*
	 * Buffer plaintext for later delivery
	 */
	private void bufferPlaintext(int contentType, ByteBuffer buffer) {
		/*
		 * A record holds only one content type, so flush when the type changes.
		 */
		if (contentType != pendingContentType) {
			flushPlaintext();
		}
		pendingContentType = contentType;

		int blockEnd = buffer.limit();

		// Fills the pending buffer chunk by chunk and emits a record each time it is full. With a
		// 16384 limit, 20000 bytes give one record and leave 3616 buffered.
		while (buffer.hasRemaining()) {
			if (buffer.remaining() > pendingPlaintext.remaining()) {
				buffer.limit(buffer.position() + pendingPlaintext.remaining());
			}

			pendingPlaintext.put(buffer);
			// Restores the caller's limit after each partial put.
			buffer.limit(blockEnd);

			if (!pendingPlaintext.hasRemaining()) {
				flushPlaintext();
			}
		}
	}

	/*
	 * Invalidate the session, send a fatal alert and re-throw the failure
	 * (either as Error or as SSLException) to the caller.
	 */
	private void handleFailure(Throwable t) throws SSLException {
		invalidateSession();

		// 80: internal_error
		if (t instanceof Error) {
			sendAlert(2, 80);
			// An Error is rethrown unchanged after an internal_error alert. Other failures are
			// wrapped in an SSLException that keeps the cause.
			throw (Error) t;
		} else {
			int code = (t instanceof CodedException) ? ((CodedException) t)
					.getCode() : 80;

			sendAlert(2, code);

			SSLException e = new SSLException(t.getMessage());
			e.initCause(t);
			throw e;
		}
	}

	private void invalidateSession() {
		SSLSession session = handshaker.getSession();
		if (session != null) {
			session.invalidate();
		}
	}

	/*
	 * =========================================== CONNECTION CONTROL METHODS
	 * ===========================================
	 */

	@Override
	public synchronized void changeReadCipher(CipherSuites cipherSuite,
			SecretKey key, byte[] iv, SecretKey macKey, boolean serverFinished) {

		try {
			// Application data is refused again until the peer's ChangeCipherSpec calls
			// onChangeCipherSpec.
			encryptionPending = true;

			JsafeJCE jProvider = context.getConfig().provider;

			String alg = cipherSuite.getCipherAlgorithm();

			if (alg == null) {
				readCipher = new NullRecordReader(protocolVersion, cipherSuite,
						macKey, serverFinished, jProvider);
			} else {
				Cipher cipher = Cipher.getInstance(alg, jProvider);

				if (Debug.isVerbose()) {
					Debug.println("***Created and initialized decryption cipher");
					Debug.println("CipherAlg: " + alg);
					Debug.println("CipherKey: (hidden)");
				}

				if (cipherSuite.isAead()) {
					readCipher = new ExplicitIvRecordDecryptor(protocolVersion,
							cipher, key, iv);
				} else {
					if (cipher.getBlockSize() > 0) {
						readCipher = new PaddedCbcRecordDecryptor(
								protocolVersion, cipherSuite, cipher, key, iv,
								macKey, serverFinished, jProvider);
					} else {
						readCipher = new StreamRecordDecryptor(protocolVersion,
								cipherSuite, cipher, key, macKey,
								serverFinished, jProvider);
					}
				}
			}
		} catch (GeneralSecurityException e) {
			throw new SslRuntimeException(e);
		}
	}

	@Override
	public synchronized void changeWriteCipher(CipherSuites cipherSuite,
			SecretKey key, byte[] iv, SecretKey macKey, boolean serverFinished) {

		// Plaintext already buffered must be encrypted under the old write cipher, so it is
		// flushed before the switch.
		flushPlaintext();

		try {
			JsafeJCE jProvider = context.getConfig().provider;
			String alg = cipherSuite.getCipherAlgorithm();

			if (alg == null) {
				writeCipher = new NullRecordWriter(protocolVersion, cipherSuite,
						macKey, serverFinished, jProvider);
			} else {
				Cipher cipher = Cipher.getInstance(alg, jProvider);

				if (Debug.isVerbose()) {
					Debug.println("***Created and initialized encryption cipher");
					Debug.println("CipherAlg: " + cipherSuite.getCipherAlgorithm());
					Debug.println("CipherKey: (hidden)");
				}

				if (cipherSuite.isAead()) {
					writeCipher = new ExplicitIvRecordEncryptor(protocolVersion,
							cipher, key, iv);
				} else {
					if (cipher.getBlockSize() > 0) {
						// Block ciphers at TLS_V1 or lower use the split writer when the CBC
						// protection property is enabled.
						if (protocolVersion.getVersion() <= ProtocolSelector.TLS_V1
								.getVersion()
								&& JsseSecurityProperties.isCbcProtectionEnabled()) {
							writeCipher = new SplitBlockRecordWriter(
									protocolVersion, cipherSuite, cipher, key,
									iv, macKey, serverFinished, jProvider,
                                    context.getRandom());
                        } else {
                            writeCipher = new BlockRecordWriter(protocolVersion, cipherSuite,
                                    cipher, key, iv, macKey, serverFinished,
                                    jProvider, context.getRandom());
						}
					} else {
						writeCipher = new StreamRecordEncryptor(
								protocolVersion, cipherSuite, cipher, key,
								macKey, serverFinished, jProvider);
					}
				}
			}
		} catch (GeneralSecurityException e) {
			throw new SslRuntimeException(e);
		}

		// The new writer does not inherit the fragment size from the old one.
		writeCipher.setPlaintextSize(maxFragmentSize);
	}

	@Override
	public synchronized void changeProtocolVersion(ProtocolSelector version) {
		// Buffered records are framed with the current version before it changes.
		flushPlaintext();

		// Once set, the protocol version may not change.
		if (protocolVersion != null && version != protocolVersion) {
			throw new CodedException(
					"Peer attempted to renegotiate protocol version. (current="
							+ protocolVersion + ", proposed=" + version + ")",
					40);
		}

		protocolVersion = version;
	}

	@Override
	public synchronized void setMaxFragmentSize(int maxFragmentSize) {
		if (maxFragmentSize < 1 || maxFragmentSize > MAX_PLAINTEXT_FRAGMENT) {
			throw new IllegalArgumentException();
		}

		// Buffer.limit moves a larger position back to the new limit and drops bytes, so a fill
		// above the new size must be flushed first.
		if (pendingPlaintext.position() > maxFragmentSize) {
			flushPlaintext();
		}

		this.maxFragmentSize = maxFragmentSize;
		pendingPlaintext.limit(maxFragmentSize);

		writeCipher.setPlaintextSize(maxFragmentSize);
	}

	@Override
	public synchronized void sendHandshakeMessage(int contentType,
			ByteBuffer buffer) {
		// After the outbound side closes, handshake messages are dropped silently.
		if (outboundClosed) {
			return;
		}

		// only handshake (22) and change_cipher_spec (20) records
		if (contentType != 22
				&& contentType != 20) {
			throw new CodedException(
					"Handshaker attempted to send message with unexpected content type: "
							+ contentType,
					80);
		}

		bufferPlaintext(contentType, buffer);
	}

	@Override
	public void onChangeCipherSpec(boolean serverFinished) {
		// Runs without the engine lock.
		encryptionPending = false;

		if (serverFinished) {
			appDataEnabled = true;
			recordResult = true;
		}
	}

	@Override
	public synchronized void markFinishedSent(boolean serverFinished) {

		flushPlaintext();

		if (serverFinished) {
			appDataEnabled = true;
			// The flush above guarantees that the Finished message is in the last queued record.
			// Identity with this buffer later marks the wrap that sends it.
			finishedBuffer = (ByteBuffer) outboundQueue.getLast();
		}
	}

	@Override
	public synchronized void sendAlert(int level, int description) {

		if (Debug.isPacket()) {
			Debug.println("***SEND Alert "
					+ ((level == 2) ? "Fatal"
							: "Warning") + ", "
					+ ErrorMessages.alertName(description));
		}

		// The alert is logged even when it is then dropped.
		if (outboundClosed) {
			return;
		}

		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.put((byte) level);
		buffer.put((byte) description);
		// Position back to 0 with limit 2, so both bytes are read by bufferPlaintext.
		buffer.rewind();

		bufferPlaintext(21, buffer);

		// a fatal alert or close_notify closes the outbound side
		if (level == 2
				|| description == 0) {
			flushPlaintext();
			outboundClosed = true;
		}
	}

	@Override
	public synchronized void addDelegatedTask(Runnable task) {
		if (task != null) {
			pendingTasks.addLast(task);
		}
	}
	

}

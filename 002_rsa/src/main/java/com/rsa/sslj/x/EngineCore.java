/*
 * Implements the record layer of an SSL engine. unwrap parses one inbound record per call: it
 * decrypts application data into the caller's buffers and passes alert, change cipher spec and
 * handshake records to the protocol connection. wrap sends out one queued outbound record, or else
 * encrypts application data into a fresh record. The handshaker is created lazily by
 * ensureConnection and calls back through EngineCallbacks to install ciphers, set the version and
 * fragment size, and queue handshake bytes; those bytes are gathered in fragmentBuffer and flushed
 * as whole records into outboundBuffers. Delegated tasks run outside the lock and are counted in
 * pendingTasks, and methods that need the handshake state wait until that count drops to zero.
 */
package com.rsa.sslj.x;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.sslj.asn1.EngineResult.HandshakeStatus;
import com.rsa.sslj.asn1.EngineResult.Status;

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

final class EngineCore implements EngineCallbacks {
	private static final String UNRECOGNIZED_MESSAGE = "Unrecognized SSL message, plaintext connection?";

	// 16384
	public static final int MAX_FRAGMENT_LENGTH = 16384;

	// 5
	public static final int RECORD_HEADER_LENGTH = 5;

	// 320
	public static final int MAX_RECORD_OVERHEAD = 320;

	// 16384
	public static final int MAX_PLAINTEXT_LENGTH = 16384;

	// 16384
	public static final int DEFAULT_BUFFER_SIZE = MAX_FRAGMENT_LENGTH;

	// 16704
	public static final int MAX_CIPHERTEXT_LENGTH = MAX_PLAINTEXT_LENGTH
			+ MAX_RECORD_OVERHEAD; 

	// 16704
	public static final int MAX_CIPHERTEXT_BUFFER = MAX_CIPHERTEXT_LENGTH;

	// 16709
	public static final int MAX_PACKET_LENGTH = MAX_CIPHERTEXT_BUFFER
			+ RECORD_HEADER_LENGTH;

	/**
	 * Supplies the settings, the allowed and enabled suite names and the fragment policy, and is
	 * handed to each handshaker it creates.
	 */
	private final TrustManagerLoader loader;
	private String peerHost;
	/**
	 * -1 means no port was given; setPeer leaves it at -1 when called with port -1.
	 */
	private int peerPort = -1;
	/**
	 * Passed to the handshaker at creation; clearSensitiveData wipes it and drops the reference.
	 */
	private byte[] seedMaterial = null;

	private final FIPS140Mode fipsMode;

	private final SuiteBMode suiteBMode;

	private final AccessControlContext accessContext;

	/**
	 * createConnection refuses to run until setClientMode has been called, and
	 * computeEnabledSuites applies the server-side filter only once the mode is known.
	 */
	private boolean clientModeSet;
	private boolean clientMode;
	private boolean applicationDataEnabled = false;
	/**
	 * unwrap clears this before passing a handshake record to the connection. If
	 * setEncryptionEnabled(true) runs during that call, the flag comes back set and unwrap reports
	 * FINISHED.
	 */
	private boolean handshakeFlag;
	/**
	 * While true, any inbound application data record is rejected. setEncryptionEnabled clears it,
	 * and setReadCipher sets it back to true.
	 */
	private boolean plaintextMode = true;
	/**
	 * Null until the handshaker sets it. While null, inbound records only need major version 3,
	 * and outbound records carry the code of the first enabled protocol.
	 */
	private ProtocolVersion protocolVersion;
	/**
	 * Set once a fatal alert or close_notify has been queued; after that, sendAlert and sendRecord
	 * queue nothing more.
	 */
	private boolean outboundClosed;
	/**
	 * Set when wrap emits the last queued record after outbound close, or when a fatal alert is
	 * received.
	 */
	private boolean closed;
	private boolean inboundClosed;

	private List enabledProtocols;
	private List enabledSuites;
	private boolean sessionCreation;
	/**
	 * renegotiating and startingHandshake are set through mutually exclusive setters and reach a
	 * server connection through setFlags.
	 */
	private boolean renegotiating;
	private boolean startingHandshake;

	private boolean delegatingTasks = FeatureFlags.isDelegatingTasksDefault();

	/**
	 * Both start as plaintext pass-throughs, are replaced by setReadCipher and setWriteCipher, and
	 * go back to plaintext in clearSensitiveData.
	 */
	private RecordDecrypter decrypter = new PlaintextDecrypter();
	private RecordEncrypter encrypter = new PlaintextEncrypter();
	/**
	 * FIFO of tasks from addTask, handed out one at a time by nextDelegatedTask.
	 */
	private final LinkedList taskQueue = new LinkedList();
	/**
	 * Number of tasks handed out that have not yet finished. It is raised under the lock and
	 * lowered by taskFinished.
	 */
	private int pendingTasks;
	/**
	 * Throwable caught from a delegated task. While set, getHandshakeStatus reports NEED_WRAP, and
	 * the next wrap clears it and rethrows it through handleFailure.
	 */
	private Throwable pendingFailure;
	private ProtocolConnection connection;
	/**
	 * When non-null, createConnection returns this object instead of building a handshaker.
	 */
	private ProtocolConnection presetConnection;
	private int maxFragmentLength = MAX_FRAGMENT_LENGTH;
	/**
	 * Complete records, already flipped and ready to copy; wrap hands out one per call, in order.
	 */
	private final LinkedList outboundBuffers = new LinkedList();

	/**
	 * Content type of the bytes now gathered in fragmentBuffer.
	 */
	private int contentType;
	/**
	 * Its limit tracks maxFragmentLength, so a full buffer holds exactly one maximum-sized
	 * fragment.
	 */
	private final ByteBuffer fragmentBuffer;
	/**
	 * Record queued by markFlush(true); when wrap emits this exact buffer it reports FINISHED.
	 */
	private ByteBuffer lastFlushBuffer;
	/**
	 * -1 means empty; otherwise it holds a lone alert byte left at the end of one alert record, to
	 * be joined with the next.
	 */
	private int pushbackByte = -1; // One-byte buffer for pushback reader

	/**
	 * Reused by the single-buffer overloads to call the array forms; those overloads are
	 * synchronized, so concurrent calls cannot overwrite each other's entry.
	 */
	private final ByteBuffer[] singleInputArray = new ByteBuffer[1];
	private final ByteBuffer[] singleOutputArray = new ByteBuffer[1];

	/**
	 * The preset connection is only used later, when createConnection first runs.
	 */
	EngineCore(TrustManagerLoader loader, ProtocolConnection connection) {
		this(loader);
		presetConnection = connection;
	}

	EngineCore(TrustManagerLoader loader) {
		// Allocated at full MAX_FRAGMENT_LENGTH capacity so that setMaxFragmentLength only ever
		// moves the limit within that capacity.
		this.fragmentBuffer = ByteBuffer.allocate(maxFragmentLength);
		this.loader = loader;
		this.fipsMode = loader.getSettings().fipsMode;
		this.suiteBMode = loader.getSettings().suiteBMode;
		// Captured at construction so delegated tasks later run with the creator's access control
		// context, whichever thread runs them.
		this.accessContext = AccessController.getContext();
		this.enabledProtocols = ProtocolVersion.getSupportedProtocols(fipsMode,
				suiteBMode);
		this.enabledSuites = CipherSuite.getSupported(this.fipsMode,
				suiteBMode);
		this.sessionCreation = true;
		this.startingHandshake = false;
		this.renegotiating = false;
	}

	/**
	 * Must be called before the connection exists, because the handshaker receives host and port
	 * when it is created. A null host leaves both values unchanged, and port -1 keeps the previous
	 * port.
	 */
	void setPeer(String host, int port) {
		if (connection != null) {
			throw new IllegalStateException();
		}
		if (host != null) {
			this.peerHost = host;
			if (port != -1) {
				this.peerPort = port;
			}
		}
	}

	String getPeerHost() {
		return peerHost;
	}

	int getPeerPort() {
		return peerPort;
	}

	/**
	 * Like setPeer, this only has an effect before createConnection, which passes the seed to the
	 * handshaker.
	 */
	void setSeedMaterial(byte[] seed) {
		if (connection != null) {
			throw new IllegalStateException();
		}
		this.seedMaterial = seed;
	}

	/**
	 * On the first call ensureConnection creates and configures the connection and returns false.
	 * On later calls it waits for delegated tasks, then reapplies the session parameters if the
	 * connection reports it is not ready.
	 */
	synchronized void beginHandshake() throws SSLException {
		if (ensureConnection()) {
			// blocks until tasks are finished
			waitForTasks();
			if (!connection.isReady()) {
				setSessionParams();
			}
		}
	}

	// Creates the connection on first use; returns true if it already existed.
	private boolean ensureConnection() {
		// Session parameters are applied as soon as the connection is built, so the handshaker
		// sees the enabled protocols and suites before any traffic.
		if (connection == null) {
			connection = createConnection();

			setSessionParams();
			return false;
		}

		return true;
	}

	/**
	 * The level-2 alert also closes the outbound side and wipes keys through sendAlert. The method
	 * throws unless no handshake is in progress and the feature flag allows a missing
	 * close_notify; for TLS 1.0 and older it also invalidates the session.
	 */
	synchronized void closeInbound() throws SSLException {
		if (!inboundClosed) {
			boolean handshaking = getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING;

			// fatal close_notify
			sendAlert(2, 0);
			this.inboundClosed = true;
			if (handshaking || !FeatureFlags.allowMissingCloseNotify()) {
				if (protocolVersion != null
						&& protocolVersion.compareTo(ProtocolVersion.TLS_V1) <= 0) {
					invalidateSession();
				}
				throw new SSLException(
						"Inbound closed before receiving peer's close_notify: possible truncation attack?");
			}
		}
	}

	/**
	 * Only queues the close_notify; sendAlert flushes it and sets outboundClosed, and the record
	 * leaves on a later wrap.
	 */
	synchronized void closeOutbound() {
		if (!outboundClosed) {
			// warning close_notify
			sendAlert(1, 0);
		}
	}

	synchronized boolean isInboundClosed() {
		return inboundClosed;
	}

	synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * pendingTasks is raised before the task is handed out, so from then on getHandshakeStatus
	 * reports NEED_TASK and unwrap defers handshake records. The wrapper runs the task under the
	 * captured context, records any throwable instead of throwing it, and always calls
	 * taskFinished.
	 */
	synchronized Runnable nextDelegatedTask() {
		if (taskQueue.isEmpty()) {
			return null;
		}
		++pendingTasks;
		final Runnable task = (Runnable) taskQueue.removeFirst();
		return new Runnable() {
			public void run() {
				try {
					AccessController.doPrivileged(new PrivilegedAction() {
						public Object run() {
							task.run();
							return null;
						}
					}, accessContext);
				} catch (Throwable thrown) {
					// The failure is kept rather than thrown on the task thread; the next wrap
					// surfaces it as a fatal alert and an SSLException.
					recordFailure(thrown);
				} finally {
					taskFinished();
				}
			}
		};
	}

	/**
	 * The caller must already hold this object's monitor, since wait requires it. An interrupt is
	 * rethrown as a RuntimeException.
	 */
	private void waitForTasks() {
		while (pendingTasks > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private synchronized void taskFinished() {
		--pendingTasks;
		if (pendingTasks == 0) {
			// Wakes any thread blocked in waitForTasks once the last outstanding task is done.
			notifyAll();
		}
	}

	private synchronized void recordFailure(Throwable thrown) {
		pendingFailure = thrown;
	}

	synchronized boolean isSessionCreationEnabled() {
		return sessionCreation;
	}

	/**
	 * The checks run in priority order: no connection, then a recorded failure, then queued tasks,
	 * then outbound data. For example, with a connection, no failure, an empty queue, nothing
	 * outbound, not closed and pendingTasks = 1, the branch at 297 falls through and the method
	 * returns NEED_TASK.
	 */
	synchronized HandshakeStatus getHandshakeStatus() {
		if (connection == null) {
			return HandshakeStatus.NOT_HANDSHAKING;
		}

		if (pendingFailure != null) {
			return HandshakeStatus.NEED_WRAP;
		}

		if (!taskQueue.isEmpty()) {
			return HandshakeStatus.NEED_TASK;
		}

		// Any queued record or partly filled fragment means the caller must wrap next.
		if (outboundBuffers.isEmpty() && fragmentBuffer.position() <= 0) {
			if (closed || inboundClosed
					|| (pendingTasks <= 0 && !connection.isReady())) {
				return HandshakeStatus.NOT_HANDSHAKING;
			}
		} else {
			return HandshakeStatus.NEED_WRAP;
		}

		return pendingTasks > 0 ? HandshakeStatus.NEED_TASK
				: HandshakeStatus.NEED_UNWRAP;
	}

	synchronized boolean isStartingHandshake() {
		return startingHandshake;
	}

	/**
	 * Waits for delegated tasks so the session reflects finished handshake work. It falls back to
	 * NULL_PROCESSOR when there is no connection or no session yet.
	 */
	synchronized RecordProcessor getRecordProcessor() {
		RecordProcessor processor = null;
		if (connection != null) {
			waitForTasks();
			processor = connection.getSession();
		}
		if (processor == null) {
			processor = RecordProcessor.NULL_PROCESSOR;
		}
		return processor;
	}

	synchronized boolean isClientMode() {
		return clientMode;
	}

	synchronized boolean isRenegotiating() {
		return renegotiating;
	}

	synchronized void setSessionCreation(boolean enable) {
		sessionCreation = enable;
	}

	synchronized String[] getEnabledCipherSuites() {
		return ByteUtil.toStringArray(computeEnabledSuites());
	}

	/**
	 * Returns a new list and leaves enabledSuites alone. In server mode it keeps only the suites
	 * the loader enables, then keeps only suites usable with the enabled protocols.
	 */
	private synchronized List computeEnabledSuites() {
		List list = new ArrayList(enabledSuites);
		if (clientModeSet && !clientMode) {
			list.retainAll(loader.getEnabledSuiteNames());
		}
		list.retainAll(CipherSuite.filterForProtocols(enabledProtocols));
		return list;
	}

	/**
	 * Names are converted to suites, reduced to Suite B suites when that mode applies, then
	 * reduced to the loader's allowed names. Null is rejected with IllegalArgumentException.
	 */
	synchronized void setEnabledSuites(String[] names) {
		if (names == null) {
			throw new IllegalArgumentException("Cipher suite names cannot be null");
		}

		enabledSuites = CipherSuite.fromNames(names);
		CipherSuite.retainSuiteB(suiteBMode, enabledSuites);
		enabledSuites.retainAll(loader.getAllowedSuiteNames());
	}

	synchronized void setEnabledSuites(List list) {
		enabledSuites = new ArrayList(list);
	}

	synchronized String[] getSupportedCipherSuites() {
		return ByteUtil.toStringArray(CipherSuite.getDefaults(fipsMode,
				suiteBMode));
	}

	synchronized String[] getEnabledProtocols() {
		return ByteUtil.toStringArray(enabledProtocols);
	}

	/**
	 * Sorting matters because flushFragment uses the first entry as the record version before a
	 * version is negotiated.
	 */
	synchronized void setEnabledProtocols(String[] names) {
		enabledProtocols = ProtocolVersion.resolveEnabled(names, fipsMode,
				suiteBMode);
		Collections.sort(enabledProtocols);
	}

	synchronized void setEnabledProtocols(List list) {
		enabledProtocols = new ArrayList(list);
	}

	synchronized String[] getSupportedProtocols() {
		return ByteUtil.toStringArray(ProtocolVersion.getSupportedProtocols(
				fipsMode, suiteBMode));
	}

	/**
	 * This setter and setStartingHandshake are exclusive: each one clears the other flag.
	 */
	synchronized void setRenegotiating(boolean flag) {
		renegotiating = flag;
		startingHandshake = false;
	}

	synchronized void setStartingHandshake(boolean flag) {
		startingHandshake = flag;
		renegotiating = false;
	}

	/**
	 * The mode is fixed once the connection exists, because createConnection picks the client or
	 * server handshaker from it.
	 */
	synchronized void setClientMode(boolean client) {
		if (connection != null) {
			throw new IllegalArgumentException(
					"Cannot change mode after SSL traffic has started");
		}
		clientMode = client;
		clientModeSet = true;
	}

	synchronized void setDelegatingTasks(boolean flag) {
		delegatingTasks = flag;
	}

	@Override
	public synchronized boolean isDelegatingTasks() {
		return delegatingTasks;
	}

	synchronized EngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
		singleInputArray[0] = dst;
		return unwrap(src, singleInputArray, 0, 1);
	}

	/**
	 * Decodes one record from the input buffer into the output buffers.
	 */
	synchronized EngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts,
			int offset, int length) throws SSLException {

		// Creating the connection here lets the first unwrap start the handshake; it throws if the
		// client or server mode was never set.
		ensureConnection();

		if (inboundClosed) {
			return new EngineResult(Status.CLOSED, HandshakeStatus.NOT_HANDSHAKING,
					0, 0);
		}
		// At least 16704 bytes of total destination space are required even for a small record;
		// with less, nothing is consumed.
		if (BufferUtil.totalRemaining(dsts, offset,
				length) < MAX_CIPHERTEXT_BUFFER) {
			return new EngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(),
					0, 0);
		}

		// The source limit is narrowed to one record below, and the finally block restores it on
		// every path, including the deferred-task return.
		int oldLimit = src.limit();
		try {
			boolean underflow = true;
			// With fewer than 5 bytes even the header is incomplete, so underflow stays true.
			if (src.remaining() >= RECORD_HEADER_LENGTH) {

				// An SSLv2 ClientHello has the high bit set in its first byte.
				if (!clientMode && (src.get(src.position()) & 0xFF) >= 128) {
					throw new HandshakeAlertException("SSLV2ClientHello is not supported",
							40);
				}

				// The length is read from header bytes 3 and 4 without moving the position. For
				// example, bytes 0x00 0x40 give 64, so the record is complete only when at least
				// 69 bytes remain.
				int recordLength = src
						.getShort(src.position()
								+ 3) & 0xFFFF;
				underflow = src.remaining() < recordLength
						+ RECORD_HEADER_LENGTH;
				// This check runs before the underflow return, so an oversized length fails at
				// once rather than waiting for more data.
				if (recordLength > MAX_CIPHERTEXT_LENGTH) {
					throw new HandshakeAlertException(
							"Ciphertext is too large in received TLS record",
							22);
				}
			}

			if (underflow) {
				return new EngineResult(Status.BUFFER_UNDERFLOW,
						getHandshakeStatus(), 0, 0);
			}

			// Parse the record header
			int contentType = src.get() & 0xFF;
			int version = src.getShort() & 0xFFFF;
			int recordLength = src.getShort() & 0xFFFF;
			int newLimit = src.position() + recordLength;
			// Narrowing the limit keeps the decrypter from reading into the next record.
			src.limit(newLimit);
			if (protocolVersion == null) {
				// 768 is 0x0300. Masking keeps only the high byte, so before negotiation any
				// version with major byte 3 is accepted; after negotiation the version must match
				// exactly.
				if ((version & 0xFF00) != 768) {
					throw new HandshakeAlertException(
							"Received record has incorrect protocol major version",
							70);
				}
			} else if (version != protocolVersion.getCode()) {
				throw new HandshakeAlertException(
						"Received record has incorrect protocol version",
						70);
			}

			// Handle the fragment based on its content type
			int written = 0;

			EngineResult.Status status = EngineResult.Status.OK;
			boolean finished = false;

			if (contentType == 23) {
				// Application data
				if (plaintextMode) {
					throw new HandshakeAlertException(UNRECOGNIZED_MESSAGE,
							10);
				}
				if (Debug.isPacket()) {
					Debug.println("***READ Application Data");
				}
				// The decrypter writes into the destination buffers and returns the plaintext byte
				// count, which becomes bytesProduced.
				written = decrypter.decrypt(contentType, src, dsts, offset, length);
			} else if (contentType == 21
					|| contentType == 20
					|| contentType == 22) {
				// Alert, change cipher spec or handshake
				if (pendingTasks > 0) {
					src.position(src.position() - RECORD_HEADER_LENGTH);
					return new EngineResult(Status.OK, HandshakeStatus.NEED_TASK, 0,
							0);
				}
				// A fresh buffer per record holds the decrypted handshake, alert or change cipher
				// spec bytes before they are dispatched.
				ByteBuffer handshakeBuffer = ByteBuffer
						.allocate(MAX_CIPHERTEXT_BUFFER);
				decrypter.decryptRecord(contentType, src, handshakeBuffer);

				handshakeBuffer.flip();
				if (contentType == 21) {
					// throws exception if fatal alert
					if (handleAlert(handshakeBuffer)) {
						status = EngineResult.Status.CLOSED;
					}
				} else {
					// See handshakeFlag: a handshaker that enables encryption while processing
					// this record turns the result into FINISHED.
					handshakeFlag = false;
					connection.writeRecord(contentType, handshakeBuffer);

					assert (handshakeBuffer.position() == handshakeBuffer.limit());
					finished = handshakeFlag;
				}
			} else {
				throw new HandshakeAlertException(UNRECOGNIZED_MESSAGE,
						10);
			}

			// move past the data
			src.position(newLimit);
			// bytesConsumed counts header plus body; a 64-byte record reports 69.
			return new EngineResult(status, finished ? HandshakeStatus.FINISHED
					: getHandshakeStatus(),
					RECORD_HEADER_LENGTH + recordLength, written);
		} catch (SSLException se) {
			throw se;
		} catch (Throwable thrown) {
			handleFailure(thrown);
			return null;
		} finally {
			src.limit(oldLimit);
		}
	}

	// Processes received alerts; returns true on close_notify.
	private boolean handleAlert(ByteBuffer source) throws SSLException {
		// A byte pushed back from the previous alert record is placed in front of this record's
		// bytes so the level and description pair up again.
		ByteBuffer buf;
		if (pushbackByte != -1) {
			buf = ByteBuffer.allocate(source.remaining() + 1);
			buf.put((byte) pushbackByte);
			pushbackByte = -1;
			buf.put(source);
			buf.flip();
		} else {
			buf = source;
		}

		// Alerts are read as level/description pairs until fewer than two bytes remain.
		while (buf.remaining() >= 2) {
			int level = buf.get() & 0xFF;
			int description = buf.get() & 0xFF;
			if (Debug.isPacket()) {
				Debug.println("***READ Alert "
						+ (level == 2 ? "Fatal"
								: "Warning")
						+ ", " + AlertNames.describe(description));
			}

			// The connection is told about every alert before it is judged.
			connection.advance(level, description);

			// Only warnings close_notify, no_certificate and no_renegotiation are tolerated
			if (level != 1
					|| (description != 0
							&& description != 41
							&& description != 100)) {
				// Any other alert invalidates the session. A fatal one marks every direction
				// closed and wipes keys; a disallowed warning makes this side send its own level-2
				// alert. Either way, the method then throws.
				invalidateSession();
				if (level == 2) {
					inboundClosed = true;
					closed = true;
					outboundClosed = true;
					clearSensitiveData();
				} else {
					sendAlert(2, 0);
				}
				throw new SSLException(
						(level == 2 ? "Fatal"
								: "Warning")
								+ " Alert received: "
								+ AlertNames.describe(description));
			}

			// clean shutdown requested
			if (description == 0) {
				// After close_notify, any remaining bytes are discarded, inbound closes, this
				// side's close_notify is queued and keys are wiped. Returning true makes unwrap
				// report CLOSED.
				buf.position(buf.limit());
				inboundClosed = true;
				closeOutbound();
				clearSensitiveData();
				return true;
			}
		}
		if (buf.hasRemaining()) {
			// A single leftover byte is kept for the next alert record.
			pushbackByte = buf.get() & 0xFF;
		}
		return false;
	}

	synchronized EngineResult wrap(ByteBuffer src, ByteBuffer dst)
			throws SSLException {
		// The source buffer goes into the shared one-element array for the array form.
		singleOutputArray[0] = src;
		return wrap(singleOutputArray, 0, 1, dst);
	}

	synchronized EngineResult wrap(ByteBuffer[] srcs, int offset, int length,
			ByteBuffer dst) throws SSLException {
		ensureConnection();

		// Once closed, wrap produces nothing more.
		if (closed) {
			return new EngineResult(Status.CLOSED, HandshakeStatus.NOT_HANDSHAKING,
					0, 0);
		}

		// The destination must hold 16709 bytes, a maximum-sized record plus its header, before
		// anything is written.
		if (dst.remaining() < MAX_PACKET_LENGTH) {
			return new EngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0,
					0);
		}

		// A delegated task's failure is cleared and rethrown here. handleFailure queues a fatal
		// alert and always throws, so the try block below does not run.
		if (pendingFailure != null) {
			Throwable thrown = pendingFailure;
			pendingFailure = null;
			handleFailure(thrown);
		}
		try {
			EngineResult.Status status = EngineResult.Status.OK;
			EngineResult.HandshakeStatus handshakeStatus = null;
			int consumed = 0;
			int produced = 0;

			// A partial fragment is flushed only when nothing else is queued, so records leave in
			// the order their bytes were queued.
			if (outboundBuffers.isEmpty() && fragmentBuffer.position() > 0) {
				flushFragment();
			}

			// One record per call. Queued handshake and alert records take priority, and
			// application data is encrypted only when the queue is empty.
			if (!outboundBuffers.isEmpty()) {
				ByteBuffer packet = (ByteBuffer) outboundBuffers.removeFirst();

				produced = packet.remaining();
				dst.put(packet);
				// When outbound is closed and this was the last queued record, the engine becomes
				// fully closed.
				if (outboundClosed && outboundBuffers.isEmpty()) {
					closed = true;
					status = EngineResult.Status.CLOSED;
					handshakeStatus = EngineResult.HandshakeStatus.NOT_HANDSHAKING;
				}
				// Buffers are compared by identity. FINISHED is set after the CLOSED branch, so it
				// wins when both apply.
				if (packet == lastFlushBuffer) {
					lastFlushBuffer = null;
					handshakeStatus = HandshakeStatus.FINISHED;
				}

			} else if (applicationDataEnabled) {
				long remaining = BufferUtil.totalRemaining(srcs, offset, length);
				if (remaining > 0) {
					// The header is written with a zero length, which is patched once the
					// encrypter reports the record size.
					int startPosition = dst.position();
					dst.put((byte) 23);
					dst.putShort((short) protocolVersion.getCode());
					dst.putShort((short) 0);

					if (Debug.isPacket()) {
						Debug.println("***WRITE Application Data");
					}
					int sent = encrypter.encrypt(
							23, srcs, offset,
							length, dst);
					// fill in the record length
					dst.putShort(startPosition
							+ 3, (short) sent);
					long remainder = BufferUtil.totalRemaining(srcs, offset, length);
					// consumed is the drop in remaining input. For example, 100 bytes before and 0
					// after gives 100; produced includes the 5 header bytes.
					consumed = (int) (remaining - remainder);
					produced = dst.position() - startPosition;
				}
			}
			if (handshakeStatus == null) {
				// The status is computed only if the queued-record branch did not fix it.
				handshakeStatus = getHandshakeStatus();
			}
			return new EngineResult(status, handshakeStatus, consumed, produced);
		} catch (Throwable thrown) {
			// handleFailure always throws, so the null return is never reached.
			handleFailure(thrown);
			return null;
		}

	}

	private ProtocolConnection createConnection() {
		// Throws IllegalStateException until setClientMode has been called.
		if (!clientModeSet) {
			throw new IllegalStateException("Client/Server mode not yet set.");
		}

		ProtocolConnection temp;

		if (presetConnection != null) {
			try {
				// The preset connection's public boolean field clientMode is set by reflection to
				// the current mode. Any failure is wrapped in a RuntimeException.
				Class.forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker").getField("clientMode")
						.setBoolean(presetConnection, clientMode);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return presetConnection;
		} else if (clientMode) {
			// Both handshakers get this core as their callbacks, plus the peer and seed captured
			// so far.
			Handshaker handshaker = new ClientHandshaker(this, loader, peerHost,
					peerPort, seedMaterial);
			temp = handshaker;
		} else {
			Handshaker handshaker = new ServerHandshaker(this, loader, peerHost,
					peerPort, seedMaterial);
			temp = handshaker;
		}
		return temp;
	}

	private void setSessionParams() {
		if (!clientMode) {
			// Only a server connection receives the renegotiating and starting flags.
			connection.setFlags(renegotiating, startingHandshake);
		}

		// The filtered suite list is stored back, so later reads see the reduced set.
		enabledSuites = computeEnabledSuites();
		connection.setSessionParams(enabledProtocols, enabledSuites,
				sessionCreation);
	}

	// Encrypts the pending fragment into a record and queues it for output.
	private void flushFragment() {
		// Does nothing when the fragment is empty, so callers can flush freely.
		if (fragmentBuffer.position() > 0) {
			ByteBuffer dst = newRecordBuffer();
			dst.put((byte) contentType);
			dst.putShort((short) (
					protocolVersion == null ? ((ProtocolVersion) enabledProtocols.get(0)).getCode()
							: protocolVersion.getCode()));
			dst.putShort((short) 0);
			fragmentBuffer.flip();
			encrypter.encryptRecord(contentType, fragmentBuffer, dst);
			// The buffer is reset by hand rather than with clear() because its limit must go back
			// to maxFragmentLength, not to its full capacity.
			fragmentBuffer.limit(maxFragmentLength);
			fragmentBuffer.rewind();
			// The length is whatever the encrypter wrote after the header; 50 body bytes give a
			// length of 50.
			dst.putShort(3,
					(short) (dst.position() - RECORD_HEADER_LENGTH));
			
			
			
			// Flipped so wrap can copy it straight into the caller's buffer.
			dst.flip();
			outboundBuffers.addLast(dst);
		}
	}

	/**
	 * Each queued record gets its own 16709-byte buffer, large enough for any record plus header.
	 */
	private ByteBuffer newRecordBuffer() {
		return ByteBuffer.allocate(MAX_PACKET_LENGTH);
	}

	private void queueFragment(int type, ByteBuffer buf) {
		// A change of type flushes first, so every record holds a single content type.
		if (type != contentType) {
			flushFragment();
		}
		contentType = type;

		// Distribute the buffer into maximum sized fragments.
		int limit = buf.limit();
		// Input is split across fragments. For example, with a 16384 limit, 16000 bytes buffered
		// and 1000 queued, 384 bytes fill and flush the fragment and the other 616 start the next
		// one.
		while (buf.hasRemaining()) {
			if (buf.remaining() > fragmentBuffer.remaining()) {
				buf.limit(buf.position() + fragmentBuffer.remaining());
			}
			fragmentBuffer.put(buf);

			// Important to put the buffer back to its former state.
			buf.limit(limit);

			if (!fragmentBuffer.hasRemaining()) {
				flushFragment();
			}
		}
	}

	// Sends a fatal alert for the failure and rethrows it as an SSLException.
	private void handleFailure(Throwable thrown) throws SSLException {
		// Always throws. An Error gets an internal_error alert and is rethrown as is; a
		// HandshakeAlertException supplies its own alert code; anything else maps to 80. The fatal
		// alert also wipes keys through sendAlert.
		invalidateSession();

		if (thrown instanceof Error) {
			// fatal internal_error
			sendAlert(2, 80);
			throw (Error) thrown;
		}
		int alert;
		if (thrown instanceof HandshakeAlertException) {
			HandshakeAlertException hae = (HandshakeAlertException) thrown;
			alert = hae.getAlertCode();
		} else {
			alert = 80;
		}

		sendAlert(2, alert);

		SSLException ssle = new SSLException(thrown.getMessage());
		ssle.initCause(thrown);
		throw ssle;
	}

	private void invalidateSession() {
		// Invalidates the current session if the connection has one.
		SSLSession sessionContaiException = connection.getSession();
		if (sessionContaiException != null) {
			sessionContaiException.invalidate();
		}

	}

	void clearSensitiveData() {
		if (Debug.isVerbose()) {
			Debug.println("Clearing sensitive SSLEngine data");
		}

		// Each cipher object is wiped and then replaced with a plaintext one, so no later record
		// uses the old keys.
		SecretWiper.wipe(decrypter);
		decrypter = new PlaintextDecrypter();
		SecretWiper.wipe(encrypter);
		encrypter = new PlaintextEncrypter();
		SecretWiper.wipe(connection);
		SecretWiper.wipe(seedMaterial);
		seedMaterial = null;
	}

	@Override
	public synchronized void setReadCipher(CipherSuite suite, SecretKey key, byte[] iv,
			SecretKey hmacKey, boolean isServer) {
		try {
			// Inbound application data is refused again until setEncryptionEnabled clears this
			// flag.
			plaintextMode = true;
			SecretWiper.wipe(decrypter);

			JsafeJCE provider = loader.getSettings().provider;
			String xform = suite.getName();

			// A null suite name gives MAC-only protection. Otherwise the choice is AEAD if the
			// suite says so, CBC if the cipher has a block size, and stream otherwise.
			if (xform == null) {
				decrypter = new MacOnlyDecrypter(protocolVersion, suite, hmacKey,
						isServer, provider);
			} else {
				Cipher cipher = Cipher.getInstance(xform, provider);

				if (Debug.isVerbose()) {
					Debug.println("***Created and initialized decryption cipher");
					Debug.println("CipherAlg: " + xform);
				}
				if (suite.isAead()) {
					decrypter = new AeadDecrypter(protocolVersion, cipher, key, iv);
				} else if (cipher.getBlockSize() > 0) {
					decrypter = new CbcDecrypter(protocolVersion, suite, cipher, key, iv,
							hmacKey, isServer, provider);
				} else {
					decrypter = new StreamDecrypter(protocolVersion, suite, cipher, key,
							hmacKey, isServer, provider);
				}
			}
		} catch (GeneralSecurityException e) {
			// Provider and key errors are rethrown unchecked as KeyValidityException.
			throw new KeyValidityException(e);
		}
	}

	@Override
	public synchronized void setWriteCipher(CipherSuite suite, SecretKey key, byte[] iv,
			SecretKey hmacKey, boolean isServer) {
		// The pending fragment is flushed first, so bytes queued under the old write state are
		// encrypted by the old encrypter.
		flushFragment();
		try {
			SecretWiper.wipe(encrypter);

			JsafeJCE provider = loader.getSettings().provider;
			String xform = suite.getName();

			if (xform == null) {
				encrypter = new MacOnlyEncrypter(protocolVersion, suite, hmacKey,
						isServer, provider);
			} else {
				Cipher cipher = Cipher.getInstance(xform, provider);

				if (Debug.isVerbose()) {
					Debug.println("***Created and initialized encryption cipher");
					Debug.println("CipherAlg: " + suite.getName());
				}
				if (suite.isAead()) {
					encrypter = new AeadEncrypter(protocolVersion, cipher, key, iv);
				} else if (cipher.getBlockSize() > 0) {
					// Record splitting for block ciphers up to TLSv1
					if (protocolVersion.getCode() <= ProtocolVersion.TLS_V1.getCode()
							&& FeatureFlags.isRecordSplittingEnabled()) {
						encrypter = new CbcSplitEncrypter(protocolVersion, suite, cipher,
								key, iv, hmacKey, isServer, provider,
								loader.getFragmentPolicy());
					} else {
						encrypter = new CbcEncrypter(protocolVersion, suite, cipher, key,
								iv, hmacKey, isServer, provider, loader.getFragmentPolicy());
					}
				} else {
					encrypter = new StreamEncrypter(protocolVersion, suite, cipher, key,
							hmacKey, isServer, provider);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new KeyValidityException(e);
		}
		// The new encrypter inherits the current fragment limit.
		encrypter.setPlaintextLimit(maxFragmentLength);
	}

	@Override
	public synchronized void setProtocolVersion(ProtocolVersion version) {
		// Pending bytes are flushed before the version changes, so they carry the version in force
		// when they were queued.
		flushFragment();
		// The comparison is by reference. Once a version is set, only that same instance is
		// accepted; any other triggers alert 40.
		if (protocolVersion != null && version != protocolVersion) {
			throw new HandshakeAlertException(
					"Peer attempted to renegotiate protocol version. (current="
							+ protocolVersion + ", proposed=" + version + ")",
					40);
		}
		protocolVersion = version;
	}

	@Override
	public synchronized void setMaxFragmentLength(int length) {
		// Valid range is 1 to 16384 inclusive.
		if (length < 1 || length > MAX_FRAGMENT_LENGTH) {
			throw new IllegalArgumentException();
		}

		// ByteBuffer.limit would pull the position back and drop bytes beyond the new limit. For
		// example, with 5000 bytes buffered and a new length of 4096, the fragment is flushed
		// first.
		if (fragmentBuffer.position() > length) {
			flushFragment();
		}

		maxFragmentLength = length;
		fragmentBuffer.limit(length);
		encrypter.setPlaintextLimit(length);
	}

	@Override
	public synchronized void sendRecord(int type, ByteBuffer buf) {
		// After outbound close, records are silently dropped.
		if (outboundClosed) {
			return;
		}

		// only handshake and change cipher spec messages
		if (type == 22
				|| type == 20) {
			queueFragment(type, buf);
			return;
		}

		// Any content type other than handshake (22) or change cipher spec (20) is refused with
		// internal_error (80).
		throw new HandshakeAlertException(
				"Handshaker attempted to send message with unexpected content type: "
						+ type,
				80);
	}

	@Override
	public void setEncryptionEnabled(boolean on) {
		// Always ends plaintext mode for inbound data. A true argument also enables application
		// data and sets handshakeFlag, which unwrap turns into FINISHED.
		plaintextMode = false;
		if (on) {
			applicationDataEnabled = true;
			handshakeFlag = true;
		}
	}

	@Override
	public synchronized void markFlush(boolean ready) {
		// When ready, at least one record must be queued after this flush, or getLast throws
		// NoSuchElementException. wrap reports FINISHED when that record leaves.
		flushFragment();
		if (ready) {
			applicationDataEnabled = true;
			lastFlushBuffer = (ByteBuffer) outboundBuffers.getLast();
		}

	}

	@Override
	public synchronized void sendAlert(int level, int description) {
		// The 2-byte alert goes out as content type 21. A fatal alert or close_notify is flushed
		// immediately and closes the outbound side, so later alerts and records are dropped.
		if (!outboundClosed) {
			if (Debug.isPacket()) {
				Debug.println(
						"***SEND Alert "
								+ (level == 2
										? "Fatal"
										: "Warning")
								+ ", " + AlertNames.describe(description));
			}
			ByteBuffer alertBuf = ByteBuffer.allocate(2);
			alertBuf.put((byte) level);
			alertBuf.put((byte) description);
			alertBuf.rewind();
			queueFragment(21, alertBuf);
			// fatal alerts and close_notify close the outbound side
			if (level == 2
					|| description == 0) {
				flushFragment();
				outboundClosed = true;
			}
		}
		// Keys are wiped after the alert has been flushed, so the alert is encrypted under the
		// current keys. The wipe happens even when outbound was already closed.
		if (level == 2) {
			clearSensitiveData();
		}
	}

	@Override
	public synchronized void addTask(Runnable runnable) {
		// Null tasks are ignored. Any queued task makes getHandshakeStatus report NEED_TASK until
		// it is taken.
		if (runnable != null) {
			taskQueue.addLast(runnable);
		}
	}
}

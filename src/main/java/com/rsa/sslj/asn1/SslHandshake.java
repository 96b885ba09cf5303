/*
 * Runs one side of a TLS handshake: it reassembles handshake messages from incoming records,
 * checks each against the expected type held in state, parses it, adds most messages to the
 * running handshake hash and either handles it here or hands it to subclass handlers. state holds
 * the message type expected next, and FINISHED_STATE means a ChangeCipherSpec is awaited.
 * handleChangeCipherSpec then switches to expecting a Finished. verifyFinished checks the peer's
 * Finished, may send this side's ChangeCipherSpec and Finished, and promotes the pending session
 * to active and caches it. Keys from computeSessionKeys live in fields that the read and write
 * cipher switches pass to the connection, and reset clears per-handshake fields for another run.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.HandshakeDigest;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class SslHandshake implements ConnectionState {

    /**
     * Largest header-plus-body length accepted for one handshake message, 102400 bytes; a larger
     * declared length ends with an alert before any bytes are buffered for it.
     */
    private static final int MAX_HANDSHAKE_SIZE = 100 * 1024;
    /**
     * The low 24 bits of the first header int hold the body length, and the top byte holds the
     * message type.
     */
    private static final int HANDSHAKE_LENGTH_MASK = 0xFFFFFF;
    private static final int HANDSHAKE_HEADER_SIZE = 4;
    /**
     * Smallest capacity given to pendingInput when it is first created.
     */
    private static final int MIN_BUFFER_SIZE = 65536;

    /**
     * state value meaning a ChangeCipherSpec is the next record allowed; it lies outside the
     * handshake type numbers that state otherwise holds.
     */
    protected static final int FINISHED_STATE = 100;
    protected ProtocolVersion protocolVersion;
    protected int cipherSuite;
    protected CipherSuite3 securityParams;
    protected boolean handshakeStarted = false;
    protected SslSession pendingSession;
    protected SslSession activeSession;
    protected JsafeJCE provider;
    protected HandshakeListener connection;
    protected SslContextImpl context;
    /**
     * Type of the handshake message expected next, or FINISHED_STATE; processHandshakeMessage
     * rejects any other type apart from two listed exceptions.
     */
    protected int state;
    protected boolean handshaking;
    protected byte[] clientRandom;
    protected byte[] serverRandom;
    /* List<ProtocolVersion> */
    protected List enabledProtocols;
    /* List<CipherSuite3> */
    protected List enabledSuites;
    protected boolean sessionResumed;
    protected byte[] sessionId;
    protected String peerHost;
    /**
     * A null peerHost or a peerPort of -1 keeps the session out of the client session cache in
     * verifyFinished when isClient is false.
     */
    protected int peerPort;
    /**
     * Selects which side sends ChangeCipherSpec and Finished in verifyFinished and which branch
     * handleChangeCipherSpec takes.
     */
    protected boolean resuming;
    protected byte[] masterSecret;
    protected SecretKey clientMacKey;
    protected SecretKey serverMacKey;
    protected SecretKey clientWriteKey;
    protected SecretKey serverWriteKey;
    protected byte[] clientIv;
    protected byte[] serverIv;
    protected HandshakeDigest handshakeHash;
    protected X509Certificate[] certificateChain;
    protected String serverName;
    protected PublicKey localPublicKey;
    protected PrivateKey localPrivateKey;
    protected PublicKey peerPublicKey;
    protected CipherSuite2.KeyExchangeType keyExchangeType;
    protected boolean isClient;
    protected boolean finishedSent;
    protected boolean clientCertRequested;
    protected boolean clientCertRequired;
    protected BigInteger dhPrime;
    protected BigInteger dhGenerator;
    protected DHKeyParams dhParams;
    protected KeyPair ephemeralKeyPair;
    protected NamedCurve namedCurve;
    protected boolean fixedDh;
    protected boolean fixedEcdh;
    /**
     * Bytes of an incomplete handshake message kept between records in read mode, with the
     * position at the first unread byte and the limit at the end of stored data.
     */
    private ByteBuffer pendingInput;
    // messages that varies with key exchange method
    protected SequenceBase clientKeyExchange;
    protected CertificateVerify certificateVerify;
    protected KeyExchange serverKeyExchange;
    protected ServerHelloDone serverHelloDone;
    /**
     * Digest of the handshake messages that preceded the received CertificateVerify.
     */
    protected byte[] certVerifyHash;
    // messages that varies with client authentication
    protected EmptyExtension truncatedHmacExtension;
    protected HashAndSignature serverSignatureScheme;
    protected byte[] clientFinishedData;
    protected byte[] serverFinishedData;
    protected X509Certificate[] peerCertificates;
    /**
     * Start empty rather than null and are replaced by each Finished verified or sent.
     */
    protected byte[] serverVerifyData = new byte[0];
    protected byte[] clientVerifyData = new byte[0];
    protected boolean handshakeDone = false;
    protected byte[] premasterSecret;

    SslHandshake(HandshakeListener connection, SslContextImpl context, String peerHost, int peerPort, boolean isclient) {
        this.connection = connection;
        this.context = context;
        // context must be non-null here, since the provider is read from its configuration.
        this.provider = context.getConfig().jsafeJce;
        this.isClient = isclient;
        this.peerHost = peerHost;
        this.peerPort = peerPort;

    }

    public boolean isHandshaking() {
        return handshaking;
    }

    /**
     * @return the activeSession
     */
    public SslSession getActiveSession() {
        return activeSession;
    }

    /**
     * @return the pendingSession
     */
    public SslSession getPendingSession() {
        return pendingSession;
    }

    /**
     * Only the two warning alerts NO_CERTIFICATE and NO_RENEGOTIATION (level 1 with descriptions
     * 41 and 100) become exceptions here; every other alert returns without effect.
     */
    public void handleAlert(int level, int description) {

        if (level == 1 && description == 41) {
            throw new AlertException("Unexpected warning alert NO_CERTIFICATE", 10);
        } else if (level == 1 && description == 100) {
            throw new AlertException("Unexpected warning alert NO_RENEGOTIATION", 10);
        }

    }

    /**
     * Clears negotiated parameters, keys, randoms and parsed messages, and sets state to 1 so a
     * client hello is expected next; activeSession, pendingInput, handshaking and both verify data
     * arrays are left as they are.
     */
    void reset() {
        handshakeHash = null;
        serverName = null;
        certificateVerify = null;
        protocolVersion = null;
        cipherSuite = 0;
        clientIv = null;
        clientKeyExchange = null;
        clientWriteKey = null;
        clientRandom = null;
        clientMacKey = null;
        certVerifyHash = null;
        dhGenerator = null;
        dhPrime = null;
        enabledSuites = null;
        enabledProtocols = null;
        sessionResumed = false;
        ephemeralKeyPair = null;
        dhParams = null;
        state = 1;
        fixedDh = false;
        fixedEcdh = false;
        keyExchangeType = null;
        certificateChain = null;
        localPrivateKey = null;
        localPublicKey = null;
        masterSecret = null;
        finishedSent = false;
        peerPublicKey = null;
        peerCertificates = null;
        sessionId = null;
        securityParams = null;
        serverSignatureScheme = null;
        serverHelloDone = null;
        serverIv = null;
        serverKeyExchange = null;
        serverMacKey = null;
        namedCurve = null;
        truncatedHmacExtension = null;
        serverFinishedData = null;
        clientFinishedData = null;
        serverRandom = null;
        serverWriteKey = null;
        pendingSession = null;
        resuming = false;
    }

    /**
     *
     * @param type
     * @param buffer
     * @return true if a Finished message was processed
     */
    public boolean processRecord(int type, ByteBuffer buffer) {
        // Record type 20 goes to handleChangeCipherSpec and any type other than 22 is rejected;
        // handshake bytes are parsed straight from buffer unless leftovers exist, in which case
        // buffer is appended to pendingInput and parsing runs there.
        boolean renegotiate = false;
        if (type == 20) {
            // A change cipher spec may not interrupt a partly received handshake message
            if (pendingInput != null && pendingInput.hasRemaining()) {
                unexpectedMessage(type);
            }
            handleChangeCipherSpec(buffer);
            return false;
        } else if (type != 22) {
            unexpectedMessage(type);
        }
        // handle handshake messages
        ByteBuffer buf;
        if (pendingInput != null && pendingInput.hasRemaining()) {
            bufferPending(buffer);
            buf = pendingInput;
        } else {
            buf = buffer;
        }
        while (buf.remaining() >= HANDSHAKE_HEADER_SIZE) {
            // Example: header bytes 0B 00 01 00 read as the int 0x0B000100, which masks to 256, so
            // the whole message is 260 bytes.
            int len = HANDSHAKE_HEADER_SIZE + (buf.getInt(buf.position()) & HANDSHAKE_LENGTH_MASK);
            if (len > MAX_HANDSHAKE_SIZE) {
                throw new AlertException("Received handshake message is larger than the maximum size", 47);
            }
            // A message split across records waits here until more data arrives.
            if (buf.remaining() < len) {
                break;
            }
            // The duplicate is limited to one message so its parser cannot read past it, while buf
            // moves on to the next header.
            ByteBuffer hs = buf.duplicate();
            int ppos = buf.position() + len;
            buf.position(ppos);
            hs.limit(ppos);
            if (processHandshakeMessage(hs)) {
                renegotiate = true;
            }
        }
        // Bytes left in the caller's buffer are a partial message and are saved; when parsing ran
        // on pendingInput, bufferPending already drained buffer, so this branch does not run.
        if (buffer.hasRemaining()) {
            bufferPending(buffer);
        } else if (renegotiate && pendingInput != null && !pendingInput.hasRemaining()) {
            // After a Finished, an emptied pendingInput is dropped so its memory can be reclaimed.
            pendingInput = null;
        }
        return renegotiate;
    }

    /**
     * Appends buffer's remaining bytes after the unread bytes of pendingInput and leaves
     * pendingInput in read mode from its first unread byte. It creates the buffer at max(65536,
     * incoming), grows it by doubling when unread plus incoming bytes exceed capacity, compacts
     * when they fit but not after the current limit, or otherwise appends in place.
     */
    private void bufferPending(ByteBuffer buffer) {
        int ppos;
        if (pendingInput == null) {
            int size = Math.max(MIN_BUFFER_SIZE, buffer.remaining());
            pendingInput = ByteBuffer.allocate(size);
            ppos = 0;
        } else if (buffer.remaining() > pendingInput.capacity() - pendingInput.remaining()) {
            int size = pendingInput.capacity();
            do {
                size *= 2;
            } while (buffer.remaining() > size - pendingInput.remaining());
            ByteBuffer temp = ByteBuffer.allocate(size);
            // Copies only the unread bytes, so temp's position ends right after them, where the
            // new data goes.
            temp.put(pendingInput);
            pendingInput = temp;
            ppos = 0;
        } else if (buffer.remaining() > pendingInput.capacity() - pendingInput.limit()) {
            // compact moves the unread bytes to index 0 and leaves the position just after them.
            pendingInput.compact();
            ppos = 0;
        } else {
            ppos = pendingInput.position();
            pendingInput.position(pendingInput.limit());
            pendingInput.limit(pendingInput.capacity());
        }
        pendingInput.put(buffer);
        // The limit marks the end of stored data, and the position goes back to the first unread
        // byte.
        pendingInput.limit(pendingInput.position());
        pendingInput.position(ppos);
    }

    private void handleChangeCipherSpec(ByteBuffer buffer) {
        // A ChangeCipherSpec is accepted only in FINISHED_STATE; afterwards state 20 makes a
        // Finished the only handshake message allowed.
        if (state != FINISHED_STATE) {
            unexpectedMessage(20);
        }
        ChangeCipherSpec ccs = new ChangeCipherSpec();
        ccs.readFrom(buffer);
        ccs.trace(true);
        // With isClient true and no resumption, sendClientCertificate is called instead of
        // installing a read cipher. Every other case installs the read cipher, using the client
        // key set when isClient is true and the server key set otherwise.
        if (isClient) {
            if (!resuming) {
                sendClientCertificate();
            } else {
                connection.setReadCipher(securityParams, clientWriteKey, clientIv,
                        clientMacKey, truncatedHmacExtension != null);
            }
        } else {
            connection.setReadCipher(securityParams, serverWriteKey, serverIv,
                    serverMacKey, truncatedHmacExtension != null);
        }
        state = 20;
    }

    ///////////////////////////////////////////////////////////////////////////
    // :    Common code for processing handshake messages
    ///////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param record
     * @return true if a Finished message was processed
     */
    boolean processHandshakeMessage(ByteBuffer record) {

        if (Debug.packet) {
            logReceived(record);
        }

        boolean renegotiate = false;
        // prevpos is the header start; each parser advances record, and updateHandshakeHash
        // rewinds to prevpos to hash the whole message.
        int prevpos = record.position();
        // The type is peeked without moving the position, so parsers see the message from its
        // header.
        byte msgType = record.get(record.position());

        // Check for error conditions (wrong order of messages)
        if (msgType != state) {
            // With isClient true, a client key exchange arriving where a certificate was expected
            // raises an alert only if clientCertRequired is set; otherwise processing goes on and
            // verbose debug logs the absence.
            if (isClient && state == 11 && msgType == 16) {
                if (clientCertRequired) {
                    throw new AlertException("No certificates received", 41);
                } else if (clientCertRequested && Debug.verbose) {
                    Debug.println("Did not receive any client certificates");
                }
            } else if (!isClient && state == 14 && msgType == 13) {
                // A certificate request may arrive while the server hello done is expected
            } else {
                unexpectedMessage(msgType);
            }
        }
        // For hello request, client hello, server hello and certificate request, state is not
        // changed here, and a hello request is not added to the handshake hash.
        switch (msgType) {
            case 0: // hello request
                HelloRequest helloRequest = new HelloRequest();
                helloRequest.readFrom(record);
                handleHelloRequest(helloRequest);
                break;
            case 1: // client hello
                ClientHello clientHello = new ClientHello();
                clientHello.readFrom(record);
                updateHandshakeHash(record, prevpos);
                handleClientHello(clientHello);
                break;
            case 2: // server hello
                ServerHello serverHello = new ServerHello();
                serverHello.readFrom(record);
                updateHandshakeHash(record, prevpos);
                handleServerHello(serverHello);
                break;

            case 11: // certificate
                CertificateMessage certMsg = new CertificateMessage(provider);
                certMsg.readFrom(record);
                updateHandshakeHash(record, prevpos);
                // With isClient true and clientCertRequired false, a failure to read or trust the
                // certificates is swallowed. peerCertificates may then be set while peerPublicKey
                // stays null, and case 16 relies on that pairing.
                try {
                    processCertificates(certMsg);
                } catch (AlertException e) {
                    if (!isClient) {
                        throw e;
                    }
                    if (clientCertRequired) {
                        throw e;
                    } else if (clientCertRequested && Debug.verbose) {
                        Debug.println("Error reading client certificates " + e.getMessage());
                    }
                }
                if (isClient) {
                    state = 16;
                } else {
                    // With isClient false every failure was rethrown, so peerPublicKey is set. DH
                    // and EC keys supply the parameters or curve, and state moves to 12 or 14
                    // depending on whether a server key exchange is needed.
                    if (AlgorithmNames.normalize(peerPublicKey.getAlgorithm()).equals("DiffieHellman")) {
                        DHParameterSpec params = ((DHPublicKey) peerPublicKey).getParams();
                        dhPrime = params.getP();
                        dhGenerator = params.getG();
                    } else if (peerPublicKey.getAlgorithm().equals("EC")) {
                        namedCurve = NamedCurve.fromPublicKey(peerPublicKey);
                    }

                    if (KeyExchange.needsServerKeyExchange(securityParams, peerPublicKey)) {
                        state = 12;
                    } else {
                        state = 14;
                    }
                }
                break;

            case 12: // server key exchange
                // The parser is chosen by the key exchange type set earlier; any other type ends
                // the handshake with an alert.
                if (keyExchangeType == CipherSuite2.KeyExchangeType.RSA) {
                    serverKeyExchange = new RsaKeyExchange(provider);
                } else if (keyExchangeType == CipherSuite2.KeyExchangeType.DH) {
                    serverKeyExchange = new DHServerKeyExchange(protocolVersion, provider);
                } else if (keyExchangeType == CipherSuite2.KeyExchangeType.ECDH) {
                    serverKeyExchange = new ServerEcdhKeyExchange(protocolVersion, provider);
                } else {
                    throw new AlertException("Unknown/unsupported key exchange algorithm", 40);
                }
                serverKeyExchange.readFrom(record);
                updateHandshakeHash(record, prevpos);
                // A server hello done is expected next, and the check above also lets a
                // certificate request through in this state.
                state = 14;
                break;

            case 13: // certificate request
                CertificateRequestMessage certificateRequest = new CertificateRequestMessage(cipherSuite);
                certificateRequest.readFrom(record);
                updateHandshakeHash(record, prevpos);
                handleCertificateRequest(certificateRequest);
                break;

            case 14: // server hello done
                serverHelloDone = new ServerHelloDone();
                serverHelloDone.readFrom(record);
                updateHandshakeHash(record, prevpos);
                handleServerHelloDone();
                // state moves to FINISHED_STATE only after handleServerHelloDone returns, so the
                // next record accepted is a ChangeCipherSpec.
                state = FINISHED_STATE;
                break;

            case 15: // certificate verify
                certificateVerify = new CertificateVerify(protocolVersion);
                certificateVerify.readFrom(record);
                if (peerPublicKey == null) {
                    certificateVerify = null; // from an untrusted client that was not required: not verified
                }
                // The digest is taken before this message joins the hash, so certVerifyHash covers
                // exactly the messages that came before the CertificateVerify.
                certVerifyHash = handshakeHash.digest();
                updateHandshakeHash(record, prevpos);
                state = FINISHED_STATE;
                break;

            case 16: // client key exchange
                if (keyExchangeType == CipherSuite2.KeyExchangeType.RSA) {
                    // Mirrors the server key exchange choice, with the RSA parser also given the
                    // PKCS#11 parameters from the context.
                    clientKeyExchange = new RsaClientKeyExchange(provider, cipherSuite,
                            context.getPkcs11Params());
                } else if (keyExchangeType == CipherSuite2.KeyExchangeType.DH) {
                    clientKeyExchange = new DhClientKeyExchange(provider);
                } else if (keyExchangeType == CipherSuite2.KeyExchangeType.ECDH) {
                    clientKeyExchange = new EcdhClientKeyExchange(provider);
                } else {
                    throw new AlertException("Unknown/unsupported key exchange algorithm", 40);
                }
                clientKeyExchange.readFrom(record);
                updateHandshakeHash(record, prevpos);
                try {
                    // A chain that was received but not trusted leaves peerPublicKey null with
                    // certificates present, so its CertificateVerify is still read and then
                    // discarded. With no client key, a DH key, or an EC leaf certificate whose key
                    // usage bit 4 is set, no CertificateVerify is expected; any other key needs
                    // one.
                    if (peerPublicKey == null && peerCertificates != null && peerCertificates.length > 0) {
                        // the untrusted certificate of a client that was not required is followed by its CertificateVerify
                        state = 15;
                    } else if (peerPublicKey == null
                            || AlgorithmNames.normalize(peerPublicKey.getAlgorithm()).equals("DiffieHellman")
                            || ("EC".equals(peerPublicKey.getAlgorithm()) && (CertTrustManager.isKeyUsageSet(
                                    ((X509Certificate) this.pendingSession.getPeerCertificates()[0]).getKeyUsage(),
                                    4)))) {
                        /*
                         * No CertificateVerify is expected without a client key
                         * or when that key takes part in the key agreement
                         */
                        state = FINISHED_STATE;
                    } else {
                        state = 15;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    // getPeerCertificates on the pending session can throw when it holds no peer
                    // chain, and that is turned into an alert.
                    throw new AlertException("Peer certificate unknown", 40);
                }
                break;

            case 20: // finished
                // The hash is taken before the Finished is added, which is the value the peer's
                // verify data must match; the Finished is then hashed so that this side's own
                // Finished covers it.
                byte[] handshakeHashBytes = handshakeHash.digest();
                FinishedMessage finishedMessage = new FinishedMessage(provider);
                finishedMessage.readFrom(record);
                updateHandshakeHash(record, prevpos);
                verifyFinished(finishedMessage, handshakeHashBytes);
                // Tells the caller that a handshake has completed.
                renegotiate = true;
                break;
            default:
                break;
        }
        return renegotiate;
    }

    void logReceived(ByteBuffer record) {
        // The position is restored after copying so that parsing starts at the header.
        int startPos = record.position();
        byte[] b = new byte[record.remaining()];
        record.get(b);
        record.position(startPos);
        Debug.println("Record received (" + b.length + ")", b, true);
    }

    abstract void sendClientCertificate();

    void updateHandshakeHash(ByteBuffer record, int startPos) {
        // Creates the digest on first use, hashes from startPos to the limit and puts the position
        // back at startPos.
        if (handshakeHash == null) {
            handshakeHash = new HandshakeDigest();
        }
        record.position(startPos);
        handshakeHash.update(record);
        record.position(startPos);
    }

    abstract void handleHelloRequest(HelloRequest helloRequest);

    abstract void handleCertificateRequest(CertificateRequestMessage certMsg);

    abstract void handleClientHello(ClientHello mo);

    abstract void handleServerHello(ServerHello mo);

    abstract void handleServerHelloDone();

    void processCertificates(CertificateMessage certMsg) {
        // peerCertificates is stored before the trust check, so it stays set even when an alert
        // follows. With isClient false the chain is checked against the key exchange name, and
        // with isClient true against the leaf key's algorithm.
        peerCertificates = certMsg.getCertificates();
        if (peerCertificates == null || peerCertificates.length <= 0) {
            throw new AlertException("No certificates found for authentication", 42);
        }
        try {
            if (!isClient) {
                // authenticate this certificate chain against trusted CAs
                String type = securityParams.getKeyExchange().toString();
                context.checkTrusted(peerCertificates, type, true);
            } else {
                // authenticate this certificate chain against trusted CAs
                context.checkTrusted(peerCertificates,
                        peerCertificates[0].getPublicKey().getAlgorithm(), false);
            }
            peerPublicKey = peerCertificates[0].getPublicKey();
            if (AlgorithmNames.normalize(peerPublicKey.getAlgorithm()).equals("EC")) {
                // EC keys are converted through the provider before they are used for the key
                // exchange.
                peerPublicKey = ECKeyUtils.convertEcPublicKeyWithProvider(peerPublicKey, provider);
            }
            pendingSession.setPeerCertificates(peerCertificates);
        } catch (CertificateException e) {
            throw new AlertException("Certificate not verified.", e,
                    42);
        }
    }

    /**
     * @param type
     * @throws AlertException always
     */
    protected void unexpectedMessage(int type) {
        throw new AlertException("Unexpected message " + type, 10);
    }

    protected void sendHandshakeMessage(BaseType message) {
        // Serializes the message behind its header, sends it as record type 22 and then dumps it.
        ByteBuffer msgBuffer = message.allocateHeader();
        message.writeTo(msgBuffer);
        msgBuffer.flip();
        if (message.getUniversalTagNumber() != 0) {
            // Messages whose universal tag number is zero are sent without entering the handshake
            // hash.
            updateHandshakeHash(msgBuffer, 0);
        }
        connection.sendMessage(22, msgBuffer);
        logSent(msgBuffer);
        message.setConstructed(false);
    }

    protected void sendChangeCipherSpec() {
        // Sends the one-byte ChangeCipherSpec and then installs the write cipher; for a given
        // isClient value it uses the opposite key set from the one handleChangeCipherSpec installs
        // for reading.
        ByteBuffer msgBuffer = ByteBuffer.allocate(1);
        ChangeCipherSpec ccs = new ChangeCipherSpec();
        ccs.writeTo(msgBuffer);
        msgBuffer.flip();
        connection.sendMessage(20, msgBuffer);
        logSent(msgBuffer);
        ccs.trace(false);
        if (isClient) {
            connection.setWriteCipher(securityParams, serverWriteKey, serverIv,
                    serverMacKey, truncatedHmacExtension != null);
        } else {
            connection.setWriteCipher(securityParams, clientWriteKey, clientIv,
                    clientMacKey, truncatedHmacExtension != null);
        }
    }

    private void logSent(ByteBuffer msgBuffer) {
        if (Debug.packet) {
            // Rewinds because the buffer was already sent; the dump reads from index 0 to the
            // limit.
            msgBuffer.rewind();
            byte b[] = new byte[msgBuffer.limit()];
            msgBuffer.get(b);
            Debug.println("Record sent (" + b.length + ")", b, true);
        }
    }

    protected void computeFinishedData(byte[] handshakeHashBytes) {
        // MAC name for the Finished: the suite's own when isTls12 holds, SHA256 for TLS 1.2 or
        // later otherwise, and null for older versions; the verify data of the Finished sent is
        // kept for this side.
        String macName = null;
        if (isTls12()) {
            macName = securityParams.getMacName();
        } else if (protocolVersion.compareTo(ProtocolVersion.TLS12) >= 0) {
            macName = "SHA256";
        }
        FinishedMessage finishedMessage = new FinishedMessage(isClient, handshakeHashBytes,
                masterSecret, provider, cipherSuite, macName);
        sendHandshakeMessage(finishedMessage);
        if (isClient) {
            clientVerifyData = finishedMessage.getVerifyData();
        } else {
            serverVerifyData = finishedMessage.getVerifyData();
        }
    }

    boolean isTls12() {
        // Precedence groups this as requiresTls12 or (isLegacy and a MAC length of at least the
        // SHA-256 digest length), so a legacy suite with a shorter MAC returns false.
        return securityParams.requiresTls12() || securityParams.isLegacy()
                && securityParams.getMacLength() >= HashAlgorithm.SHA256_HASH.getDigestLength();
    }

    void verifyFinished(FinishedMessage fm, byte[] handshakeHashBytes) {
        // With isClient true, state returns to 1 and this side sends its ChangeCipherSpec and
        // Finished on a full handshake; with isClient false, state returns to 0 and it sends them
        // when resuming. The digest for the new Finished includes the peer's Finished.
        boolean isServerFinished = !isClient;
        String macName = null;
        if (isTls12()) {
            macName = securityParams.getMacName();
        } else if (protocolVersion.compareTo(ProtocolVersion.TLS12) >= 0) {
            macName = "SHA256";
        }
        boolean result = fm.verify(isServerFinished, handshakeHashBytes,
                masterSecret, cipherSuite, macName);
        if (!result) {
            // A mismatch ends the handshake with an alert before any state changes.
            throw new AlertException((isServerFinished ? "Server" : "Client") + " Finished did not verify",
                    40);
        }
        if (isClient) {
            state = 1;
            if (!resuming) {
                sendChangeCipherSpec();
                computeFinishedData(handshakeHash.digest());
            }
            serverVerifyData = fm.getVerifyData();
        } else {
            state = 0;
            if (resuming) {
                sendChangeCipherSpec();
                computeFinishedData(handshakeHash.digest());
            }
            clientVerifyData = fm.getVerifyData();
        }
        // Finish the handshake and cache the session
        handshaking = false;
        // Clearing the hash makes the next handshake start a new digest in updateHandshakeHash.
        handshakeHash = null;
        // The pending session becomes active and is cached in the client session context when
        // isClient is false and the peer host and port are known, or in the server session context
        // when isClient is true.
        pendingSession.setLastAccessedTime(System.currentTimeMillis());
        activeSession = pendingSession;
        if (!isClient && peerHost != null && peerPort != -1) {
            ((SessionCache) context.getClientSessionContext()).addSession(pendingSession);
        } else if (isClient) {
            ((SessionCache) context.getServerSessionContext()).addSession(pendingSession);
        }
    }

    protected void computeSessionKeys() {
        // The derived key block is sliced in order: client MAC, server MAC, client key, server
        // key, client IV, server IV. Example: a 20-byte MAC, 16-byte key and 16-byte IV give a
        // 104-byte block.
        int cipherMacLen = securityParams.getMacLength();
        int cipherIvLen = securityParams.getIvLength();
        int cipherKeyLen = securityParams.getKeyLength();
        String macName = null;
        if (isTls12()) {
            macName = securityParams.getMacName();
        }
        if (securityParams.requiresTls12()) {
            // no MAC keys are derived for these suites
            cipherMacLen = 0;
        }
        byte[] keyBlock = KeyDerivation.computeKeyBlock(masterSecret,
                clientRandom, serverRandom, cipherMacLen, cipherIvLen,
                cipherKeyLen, securityParams.isExport(), provider, cipherSuite, macName);
        //split keyBlock to client MAC secret,
        //server MAC secret, and write keys and IV
        byte[] clientMacSecret = new byte[cipherMacLen];
        byte[] serverMacSecret = new byte[cipherMacLen];
        byte[] clientKey = new byte[cipherKeyLen];
        byte[] serverKey = new byte[cipherKeyLen];
        byte[] clientInitVector = new byte[cipherIvLen];
        byte[] serverInitVector = new byte[cipherIvLen];
        ByteBuffer bb = ByteBuffer.wrap(keyBlock);
        bb.get(clientMacSecret);
        bb.get(serverMacSecret);
        bb.get(clientKey);
        bb.get(serverKey);
        bb.get(clientInitVector);
        bb.get(serverInitVector);
        // MAC keys are set only when MAC secrets exist; otherwise clientMacKey and serverMacKey
        // keep what they held, which is null after reset.
        if (cipherMacLen > 0) {
            clientMacKey = new SecretKeySpec(clientMacSecret, "Mac");
            serverMacKey = new SecretKeySpec(serverMacSecret, "Mac");
        }
        clientIv = clientInitVector;
        serverIv = serverInitVector;
        String cipherAlg = securityParams.getCipherName();
        // Without a cipher name the write keys are left unset, although the IVs are still stored.
        if (cipherAlg != null) {
            // Everything from the first character with code 47 onward is dropped, leaving only the
            // algorithm part to name the key spec.
            if (cipherAlg.indexOf(47) >= 0) {
                // Trim mode and padding specs
                cipherAlg = cipherAlg.substring(0, cipherAlg.indexOf(47));
            }
            clientWriteKey = new SecretKeySpec(clientKey, cipherAlg);
            serverWriteKey = new SecretKeySpec(serverKey, cipherAlg);
        }
        // Keys that were not created are printed as empty arrays.
        if (Debug.keyGen || Debug.verbose) {
            Debug.println("SESSION KEYS:");
            Debug.println("Client Write Key", clientWriteKey != null ? clientWriteKey.getEncoded() : new byte[0], true);
            Debug.println("Server Write Key", serverWriteKey != null ? serverWriteKey.getEncoded() : new byte[0], true);
            Debug.println("Client MAC secret", clientMacKey != null ? clientMacKey.getEncoded() : new byte[0], true);
            Debug.println("Server MAC secret", serverMacKey != null ? serverMacKey.getEncoded() : new byte[0], true);
            Debug.println("Client IV", clientIv, true);
            Debug.println("Server IV", serverIv, true);
        }
    }
}

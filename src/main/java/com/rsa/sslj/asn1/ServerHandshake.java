/*
 * Runs the server side of an SSL/TLS handshake on top of SslHandshake. A ClientHello, received
 * directly or through processV2ClientHello, is checked against the renegotiation rules and a
 * protocol version is chosen. negotiate() is then posted to the connection. It either resumes a
 * cached session, sending ServerHello and ChangeCipherSpec at once, or filters the client's
 * extensions, picks a suite and credentials through the key manager and sends the server flight.
 * The inherited cipherSuite field holds the negotiated protocol version's code and is compared
 * with ProtocolVersion codes throughout.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * This class is the server side of the handshake layer and handles
 * all further actions of the protocol in the server side.
 */
public final class ServerHandshake extends SslHandshake {
    static final int MIN_VERSION_INDEX = 4;
    /**
     * True until the first ClientHello passes the checks in handleClientHello. After that every
     * ClientHello is treated as a renegotiation, and startHandshake sends a HelloRequest instead
     * of waiting.
     */
    private boolean initialHandshake = true;
    /**
     * Version code exactly as sent in the ClientHello, kept apart from the negotiated
     * protocolVersion because deriveMasterSecret passes this value to RSA premaster decryption.
     */
    private int clientProtocolVersion;
    /**
     * Instance initializers run after the superclass constructor returns, so the inherited context
     * is already set when suiteBMode and suiteBEnabled are computed here.
     */
    private SuiteBMode suiteBMode = context.getConfig().suiteBMode;
    private boolean suiteBEnabled = SuiteBSupport.isActive(suiteBMode);
    /**
     * Set in negotiate when the chosen suite is Suite B enforced. selectNamedCurve then takes the
     * curve from the suite instead of from the client's list.
     */
    private boolean suiteBNegotiated;
    private ClientHello clientHello;
    /**
     * Filled by processClientExtensions from the client's supported_groups or from a default list.
     * selectNamedCurve reads it, so it must be set before an ECDH key exchange is created.
     */
    private List<NamedCurve> namedCurves;
    /**
     * Only filled for TLS 1.2 and above, so it stays null for older versions. negotiate checks for
     * null before taking a signature scheme from the selection.
     */
    private List<HashAndSignature> signatureHashAlgorithms;
    private ServerNameExtension serverName;
    /**
     * Set only when negotiate stored the client's server name in the session.
     * buildServerExtensions echoes server_name only then, so the flag must be set before
     * sendServerHello.
     */
    private boolean serverNameAcknowledged;
    /**
     * Taken from the ClientHello for a new session or restored from the cached session on
     * resumption. When non-null, its length is applied to the connection.
     */
    private MaxFragmentLengthExtension maxFragmentLengthExtension;

    /** Supported SuiteBMode 192 allowable curves (24 = secp384r1) */
    private static final List<NamedCurve> SUITE_B_192_CURVES
            = Arrays.asList(NamedCurve.fromCode(24));

    /** Supported SuiteBMode 128 allowable curves (23 = secp256r1) */
    private static final List<NamedCurve> SUITE_B_128_CURVES
            = Arrays.asList(NamedCurve.fromCode(23));

    /** Supported SuiteBMode 128 & 192 allowable curves */
    private static final List<NamedCurve> SUITE_B_BOTH_CURVES = Arrays.asList(
            NamedCurve.fromCode(23),
            NamedCurve.fromCode(24));

    /**
     * Constructor using super class. Initialization of the
     * SuiteBMode check value
     * @param listener Listener for handshake events
     * @param context SSL context for all the configuration parameters
     * @param peerHost The Host to which the connection is made.
     * This will be used only for caching and storing the session in case of
     * server handshakes.
     * @param peerPort The Port to which the connection is made.
     * This will be used only for caching and storing the session in case of
     * server handshakes.
     */
    public ServerHandshake(HandshakeListener listener, SslContextImpl context,
            String peerHost, int peerPort) {
        super(listener, context, peerHost, peerPort, true);
    }

    /**
     * Set whether the server requested or is requiring
     * client authentication.
     * @param requested Client authentication was requested
     * @param required Client authentication was required
     */
    public void setAuthFlags(boolean requested, boolean required) {
        clientCertRequested = requested;
        clientCertRequired  = required;
    }

    /**
     * Starts a handshake; on a renegotiation a hello request is sent.
     */
    public void startHandshake(List supportedProtocols, List allowedSuites,
            boolean allowNewSession) {
        // reset() runs first so that values from an earlier handshake on this object, such as
        // clientHello and namedCurves, are cleared before the new one starts.
        reset();
        enabledProtocols = new ArrayList(supportedProtocols);
        enabledSuites = new ArrayList(allowedSuites);
        // sessionResumed carries the allowNewSession flag. negotiate throws when it is false and
        // no cached session could be resumed.
        sessionResumed = allowNewSession;
        // wait for the client hello
        state = 1;
        // On a renegotiation a HelloRequest is sent and handshakeDone marks it as outstanding.
        // handleClientHello clears the flag, and handleAlert uses it to ignore a no_renegotiation
        // warning.
        if (initialHandshake) {
            handshaking = true;
        } else {
            sendHandshakeMessage(new HelloRequest());
            handshakeDone = true;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    void reset() {
        // Clears this class's negotiation results after the superclass reset. initialHandshake is
        // not reset, so later handshakes are still treated as renegotiations.
        super.reset();
        clientHello = null;
        clientProtocolVersion = 0;
        namedCurves = null;
        serverName = null;
        signatureHashAlgorithms = null;
        serverNameAcknowledged = false;
    }

    /**
     * This can be used by the server handshake to listen to, down casted
     * Alert messages from the client side
     * @param level Alert level
     * @param description Alert description
     */
    @Override
    public void handleAlert(int level, int description) {
        // warning no_certificate while SSL 3.0 is negotiated: ignored
        if (level == 1
                && description == 41
                && cipherSuite == ProtocolVersion.SSLV3.getCode()) {
            return;
        }
        // warning no_renegotiation after the handshake is done: ignored
        if (level == 1
                && description == 100
                && handshakeDone) {
            // Clearing the flag means only the first no_renegotiation warning after a HelloRequest
            // is ignored. A second such warning goes to the superclass handler.
            handshakeDone = false;
            return;
        }
        // Every alert not matched above, including any alert whose level is not 1, is handled by
        // the superclass.
        super.handleAlert(level, description);
    }

    /**
     * Sends the server hello message and sets the server random
     * @param random Server random
     * @param sessionHash Data for the server extensions
     */
    private void sendServerHello(byte[] random, byte[] sessionHash) {
        // serverFinishedData is the extended-random trailer for a new session and null on
        // resumption. It feeds both the extensions built for this hello and the master secret
        // computation in deriveMasterSecret.
        serverFinishedData = sessionHash;
        // The connection is switched to the negotiated version before the ServerHello is sent.
        connection.setProtocolVersion(protocolVersion);
        ServerHello sh = new ServerHello(cipherSuite, pendingSession.getId(),
                securityParams.getWireCode(),
                buildServerExtensions(serverFinishedData),
                random);
        sendHandshakeMessage(sh);
        // serverRandom is read back from the sent message, so the key exchange and master secret
        // use exactly the random the client received. createKeyExchange needs it, so this method
        // must run first.
        serverRandom = sh.getRandom();
    }

    /** {@inheritDoc} */
    @Override
    public void handleClientHello(ClientHello clientHello) {
        handshakeDone = false;
        // A renegotiating ClientHello is refused when the connection disallows renegotiation. The
        // no_renegotiation warning is sent only when the earlier version code in cipherSuite is
        // above SSL 3.0.
        if (!initialHandshake && !connection.isRenegotiationAllowed()) {
            // Renegotiation is disabled: answer with a no_renegotiation warning
            if (cipherSuite > ProtocolVersion.SSLV3.getCode()) {
                connection.sendAlert(1, 100);
            }
            return;
        }
        // Stored before checkRenegotiationInfo and negotiate, because both read the hello's
        // extensions and fields through this field.
        this.clientHello = clientHello;
        clientProtocolVersion = clientHello.getVersion();
        // The version is chosen before the renegotiation checks, so cipherSuite already holds the
        // new version's code when the SSL 3.0 test below runs.
        protocolVersion = selectProtocolVersion(enabledProtocols,
                    clientProtocolVersion);
        cipherSuite = protocolVersion.getCode();
        checkRenegotiationInfo();
        // Covers a renegotiation on a connection whose first handshake showed no secure
        // renegotiation support while the configuration requires it. SSL 3.0 gets a fatal alert;
        // later versions get a no_renegotiation warning and no reply.
        if (!initialHandshake && !handshakeStarted
                && TlsConfig.isServerSecureRenegotiation()) {
            if (cipherSuite == ProtocolVersion.SSLV3.getCode()) {
                throw new AlertException(
                       "Legacy (Insecure) Renegotiation is not permitted",
                       40);
            }
            // decline the renegotiation (no_renegotiation)
            connection.sendAlert(1, 100);
            return;
        }
        // Cleared only after every check has passed. A refused renegotiation therefore leaves
        // renegotiation mode on, and a rejected first hello leaves initial mode on.
        initialHandshake = false;
        // negotiate runs as a task posted to the connection, not inside this callback.
        connection.post(new Runnable() {
            public void run() {
                negotiate();
            }
        });
    }

    /**
     * handshakeStarted serves as the flag that the peer supports secure renegotiation. It is set
     * on the first handshake by a renegotiation_info extension or the SCSV, and must agree with
     * what the client sends on every renegotiation. Any mismatch throws an AlertException.
     */
    private void checkRenegotiationInfo() {
        RenegotiationInfoExtension renegotiationInfo = (RenegotiationInfoExtension)
                clientHello.getExtension(
                        ExtensionType.RENEGOTIATION_INFO.getValue());
        if (renegotiationInfo != null) {
            // On a renegotiation, the extension is rejected from a peer whose first handshake did
            // not signal support. On the first handshake this test never fires.
            if (!initialHandshake && !handshakeStarted) {
                throw new AlertException(
                        "Legacy renegotiation handshake failed due to client " +
                        "supplying unexpected renegotiation_info extension",
                        40);
            }
            handshakeStarted = true;
            // The extension's contents must equal serverVerifyData as held by this object.
            if (!Arrays.equals(
                    renegotiationInfo.getRenegotiatedConnection(), serverVerifyData)) {
                throw new AlertException(
                        "Received renegotiation_info extension with incorrect value",
                        40);
            }
            if (Debug.packet) {
                Debug.println("Received valid renegotiation_info extension from client");
            }
        } else if (!initialHandshake && handshakeStarted) {
            throw new AlertException(
                    "Secure renegotiation handshake failed due to " +
                    "client not supplying required renegotiation_info extension",
                    40);
        }

        // The SCSV is accepted only in a first handshake, where it has the same effect as the
        // extension.
        if (clientHello.hasRenegoScsv()) {
            if (!initialHandshake) {
                throw new AlertException(
                        "Renegotiation handshake failed due to client supplying " +
                        "TLS_RENEGO_PROTECTION_REQUEST SCSV",
                        40);
            }
            if (Debug.packet) {
                Debug.println("Received TLS_RENEGO_PROTECTION_REQUEST SCSV from client");
            }
            handshakeStarted = true;
        }

        // Reached on a first handshake in which the client sent neither signal. The configuration
        // decides whether such clients are refused.
        if (initialHandshake && !handshakeStarted
                && TlsConfig.isServerRequireUpdatedPeer()) {
            Debug.println("Initial handshake failed due to client not supplying " +
                    "required renegotiation_info extension or " +
                    "TLS_RENEGO_PROTECTION_REQUEST SCSV");
            throw new AlertException(
                    "Initial handshake failed due to client not supplying " +
                    "required renegotiation_info extension or " +
                    "TLS_RENEGO_PROTECTION_REQUEST SCSV",
                    40);
        }
    }

    /**
     * Resumes a cached session or negotiates a new one for the
     * received client hello.
     */
    @SuppressWarnings("unchecked")
    public void negotiate() {
        List clientCipherSuites = clientHello.getCipherSuites();
        byte[] sessionId = clientHello.getSessionId();
        clientRandom = clientHello.getRandom();
        resuming = false;
        // Resumption is tried only when the hello carries a session id and this handshake has a
        // peer host and a port other than -1.
        if (sessionId != null && peerHost != null && peerPort != -1) {
            SessionCache cache = (SessionCache) context.getServerSessionContext();
            SslSession session = (SslSession) cache.getSession(sessionId);
            // The cached session must have the same id, still be valid, and pass canResumeSession
            // for the current version, client-auth requirement and both suite lists.
            if (session != null && Arrays.equals(session.getId(), sessionId)
                    && session.isValid()) {
                // we have found an existing session for this sessionId
                if (canResumeSession(session, protocolVersion, clientCertRequired,
                        clientCipherSuites, enabledSuites)) {
                    pendingSession = session;
                    securityParams = pendingSession.getSuite();
                    resuming = true;
                    loadSessionExtensions();
                    if (Debug.session) {
                        Debug.println("***Existing session Session Id",
                                pendingSession.getId(), true);
                        Debug.println("Protocol: " + protocolVersion.toString());
                        Debug.println("Cipher Suite: " + securityParams.getName());
                    }
                    if (securityParams == null) {
                        throw new AlertException("No shared ciphers for protocol",
                                47);
                    }
                    keyExchangeType =
                    securityParams.getKeyExchange().getType();
                    // On resumption the random is generated with length 0 and false, and null is
                    // passed as the session hash. No extended-random extension is sent and
                    // serverFinishedData stays null.
                    sendServerHello(ServerHello.expandRandom(
                            ServerHello.generateRandom(
                                    context.getSecureRandom(), 0, false)), null);
                    // computeSessionKeys runs only after masterSecret is restored from the session
                    // and serverRandom has been set by sendServerHello.
                    masterSecret = pendingSession.getMasterSecret();
                    computeSessionKeys();
                    // apply the max fragment length stored with the session
                    if(maxFragmentLengthExtension != null) {
                        connection.setMaxFragmentLength(
                                maxFragmentLengthExtension.getMaxFragmentLength());
                    }
                    // A resumed handshake sends ChangeCipherSpec right after ServerHello and
                    // computes the server's Finished data from the handshake hash digest at this
                    // point.
                    sendChangeCipherSpec();
                    state = 100;
                    handshaking = true;
                    computeFinishedData(handshakeHash.digest());
                    return;
                }
            }
        }
        // we are here if we were not able to resume the session
        if (!sessionResumed) {
            // Reached when no session was resumed. sessionResumed here holds the allowNewSession
            // flag from startHandshake.
            throw new AlertException(
                    new SSLException("Handshake cannot be completed, as new session " +
                            "cannot be started"),
                            47);
        }
        // Must run before the random is built, since it sets clientFinishedData from the client's
        // extended-random extension. It must also run before credential selection, which reads
        // namedCurves, signatureHashAlgorithms and serverName.
        processClientExtensions(clientHello);
        // The length of the client's extended-random data, or 0 without the extension, is passed
        // to generateRandom. For example, 32 bytes of extension data give idLength 32 and
        // hasSessionId true.
        int idLength = (clientFinishedData == null ? 0 : clientFinishedData.length);
        boolean hasSessionId = (clientFinishedData != null);
        byte[] serverRandomBytes =
            ServerHello.generateRandom(
                    context.getSecureRandom(),
                    idLength,
                    hasSessionId);
        byte[] serverRandomExpanded =
            ServerHello.expandRandom(serverRandomBytes);
        // The trailer extracted here becomes serverFinishedData through sendServerHello. It is
        // also the data returned in the server's extended-random extension.
        byte[] serverRandomTrailer =
            ServerHello.extractRandom(
                    serverRandomBytes,
                    idLength,
                    hasSessionId);

        // Adds every version from the selected code down to SSL 3.0's, so suites valid at the
        // selected version or any lower one are eligible. For example, a code three above SSL
        // 3.0's adds four entries.
        List versionList = new ArrayList();
        for (int versionCode = cipherSuite;
        versionCode >= ProtocolVersion.SSLV3.getCode(); versionCode--) {
            versionList.add(ProtocolVersion.fromCode(versionCode));
        }
        List expandedGroups = CipherSuite3.expandGroups(versionList);
        // Candidates are suites that are enabled, valid for those versions and offered by the
        // client. An empty result ends the handshake with an alert.
        List intersected =
            CipherSuite3.intersect(enabledSuites, expandedGroups);
        boolean wantsClientAuth = clientCertRequested || clientCertRequired;
        List candidates = CipherSuite3.intersect(clientCipherSuites, intersected);
        if (candidates.isEmpty()) {
            throw new AlertException("No shared ciphers for protocol",
                    40);
        }

        String[] ss = serverName == null ? null : serverName.getNames();
        // The key manager picks a suite and matching credentials from the candidates, given the
        // client's schemes, curves and server names, the version, the client-auth wish and the
        // Suite B mode. It returns null when nothing fits.
        CertKeyManager.Selection selection = ((CertKeyManager)context.getKeyManager()).
        selectCredential(candidates, signatureHashAlgorithms, namedCurves, ss,
                protocolVersion, wantsClientAuth, suiteBMode, null);
        if (selection != null) {
            securityParams = selection.getRequest();
            // The chosen suite determines the required protocol tier. Both protocolVersion and
            // cipherSuite are updated, so later messages and key derivation use that tier.
            protocolVersion = CipherSuite3.getRequiredTier(
                    securityParams, cipherSuite);
            cipherSuite = protocolVersion.getCode();
            keyExchangeType = securityParams.getKeyExchange().getType();
            suiteBNegotiated = SuiteBSupport.isSuiteBEnforced(
                    suiteBMode, securityParams);
            // Anonymous suites take no certificate or keys from the selection.
            if (!securityParams.isAnonymous()) {
                // not anonymous - take over the selected keys
                fixedDh = securityParams.getKeyExchange().isFixedDh();
                fixedEcdh = securityParams.getKeyExchange().isFixedEcdh();
                localPrivateKey = selection.getPrivateKey();
                localPublicKey = selection.getPublicKey();
                certificateChain = selection.getCertificateChain();
                // Fixed-DH suites take the prime and generator from the certificate's DH public
                // key for later use in deriveMasterSecret. Fixed-ECDH suites take the curve from
                // the certificate key.
                if (fixedDh) {
                    DHParameterSpec params =
                        ((DHPublicKey)localPublicKey).getParams();
                    dhPrime = params.getP();
                    dhGenerator = params.getG();
                } else if (fixedEcdh) {
                    namedCurve = NamedCurve.fromPublicKey(localPublicKey);
                    if (Debug.session) {
                        Debug.println("Named Curve = " + namedCurve.getName());
                    }
                }
                // A signature scheme is recorded only at TLS 1.2 and above, and only when the
                // client's signature algorithms were processed.
                if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0
                        && signatureHashAlgorithms != null) {
                    serverSignatureScheme = selection.getSignatureScheme();
                }
            }
            // The new session id is derived from the expanded server random rather than generated
            // separately.
            byte[] newSessionId = expandSessionHash(serverRandomExpanded);
            pendingSession = SslSession.createWithId(cipherSuite, securityParams,
                    newSessionId, peerHost, peerPort);

            // The first matching Suite B classification, in this order, is stored in the session.
            // A Suite B enforced suite matching none of the four leaves the status unset.
            if (suiteBNegotiated) {
                if (securityParams.isSuiteB128Strict()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128);
                } else if (securityParams.isSuiteB192Strict()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192);
                } else if (securityParams.isEcdsaAes128CbcSha()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
                } else if (securityParams.isEcdsaAes256CbcSha()) {
                    pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
                }
            } else {
                pendingSession.setSuiteBStatus(SuiteBMode.ConnectionStatus.NOT_SUITEB);
            }

            // The server name is acknowledged only for a non-anonymous suite whose selection
            // reports an auth type.
            if (serverName != null && !securityParams.isAnonymous() && selection.getAuthType() != null) {
                pendingSession.putAttribute(ExtensionType.SERVER_NAME, serverName);
                serverNameAcknowledged = true;
            }
            // The truncated HMAC and max_fragment_length fields were already set by
            // processClientExtensions, so they are echoed in this hello even though they are
            // stored in the session only afterwards.
            sendServerHello(serverRandomExpanded, serverRandomTrailer);

            if (truncatedHmacExtension != null) {
                pendingSession.putAttribute(ExtensionType.TRUNCATED_HMAC, truncatedHmacExtension);
            }
            // store and apply the max fragment length
            if(maxFragmentLengthExtension != null) {
                // Stored in the session so that a resumed handshake restores it through
                // loadSessionExtensions, then applied to the connection.
                pendingSession.putAttribute(
                        ExtensionType.MAX_FRAGMENT_LENGTH,
                        maxFragmentLengthExtension);
                connection.setMaxFragmentLength(
                        maxFragmentLengthExtension.getMaxFragmentLength());
            }

            // The flight goes out in this order: Certificate, ServerKeyExchange,
            // CertificateRequest, then ServerHelloDone.
            if (!securityParams.isAnonymous()) {
                sendCertificateChain();
            }
            if (KeyExchange.needsServerKeyExchange(securityParams,localPublicKey)) {
                createKeyExchange();
            }
            handshaking = true;
            // The next expected state is set before ServerHelloDone is sent.
            if (needsClientAuth()) {
                sendCertificate();
                // wait for the client certificate
                state = 11;
            } else {
                // wait for the client key exchange
                state = 16;
            }
            sendHandshakeMessage(new ServerHelloDone());
            return;
        } else {
            // A null selection means no credential fits any candidate suite.
            throw new AlertException("No shared ciphers for protocol",
                    40);
        }
    }

    /**
     * With watermarking on, builds a 32-byte id from bytes 0 to 19 of the input followed by the 12
     * bytes of PAD_SUFFIX at 20 to 31. The input must then hold at least 20 bytes. Otherwise the
     * 32-byte array is discarded and a copy of the whole input is returned.
     */
    private static byte[] expandSessionHash(byte[] sessionHash) {
        byte[] tmp = new byte[32];
        if (TlsConfig.isServerWatermark()) {
            System.arraycopy(sessionHash, 0, tmp, 0, 20);
            System.arraycopy(ServerHello.PAD_SUFFIX, 0, tmp, 20, 12);
        } else {
            tmp = (byte[]) sessionHash.clone();
        }
        return tmp;
    }

    /**
     * Restores the truncated HMAC and max_fragment_length extensions stored with the cached
     * session. An attribute missing from the session sets the matching field to null.
     */
    private void loadSessionExtensions() {
        truncatedHmacExtension =
            (EmptyExtension) pendingSession.getAttribute(
                    ExtensionType.TRUNCATED_HMAC);
        maxFragmentLengthExtension =
            (MaxFragmentLengthExtension) pendingSession.getAttribute(
                    ExtensionType.MAX_FRAGMENT_LENGTH);
    }

    @SuppressWarnings("unchecked")
    private void processClientExtensions(ClientHello clientHello) {
        SupportedCurvesExtension supportedCurves = (SupportedCurvesExtension)
        clientHello.getExtension(ExtensionType.SUPPORTED_GROUPS.getValue());
        SuiteBMode.SecurityLevel securityLevel = suiteBMode.getSecurityLevel();
        boolean strict = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT);
        if (supportedCurves != null) {
            namedCurves = supportedCurves.getSupportedCurves();
            // Under strict Suite B, level 192 requires secp384r1 and level 128 requires secp256r1,
            // and each replaces the list with the fixed one for that level. Any other level keeps
            // only those two curves from the client's list, needing at least one.
            if (suiteBEnabled && strict) {
                NamedCurve tmp1 = NamedCurve.fromCode(24);
                NamedCurve tmp2 = NamedCurve.fromCode(23);
                if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
                    if (!namedCurves.contains(tmp1)) {
                        throw new AlertException("Required curve secp384r1 not supported by the client",
                                40);
                    }
                    namedCurves = SUITE_B_192_CURVES;
                } else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
                    if (!namedCurves.contains(tmp2)) {
                        throw new AlertException("Required curve secp256r1 not supported by the client",
                                40);
                    }
                    namedCurves = SUITE_B_128_CURVES;
                } else {
                    // retainAll edits the list returned by getSupportedCurves in place.
                    namedCurves.retainAll(SUITE_B_BOTH_CURVES);
                    if (namedCurves.isEmpty()) {
                        throw new AlertException("Required curves secp384r1 " +
                                "and secp256r1 not supported by the client",
                                40);
                    }
                }
            }
        } else {
            // Without supported_groups, strict Suite B assumes the curves for its level; any other
            // mode allows every curve in ALL_CURVES.
            if(suiteBEnabled && strict) {
                //Set the curves to SECP384R1 for 192
                if(securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
                    namedCurves = SUITE_B_192_CURVES;
                    //Set the curves to SECP256R1 for 128
                } else if(securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
                    namedCurves = SUITE_B_128_CURVES;
                    //else 128_192
                } else {
                    namedCurves = SUITE_B_BOTH_CURVES;
                }
            } else {
                namedCurves = NamedCurve.ALL_CURVES;
            }
        }

        // Truncated HMAC is taken from the hello only when the server configuration enables it.
        if (TlsConfig.isServerTruncatedHmac()) {
            truncatedHmacExtension = (EmptyExtension)
                    clientHello.getExtension(ExtensionType.TRUNCATED_HMAC.getValue());
        }

        // max_fragment_length is accepted from the client whenever it is present.
        maxFragmentLengthExtension =
                (MaxFragmentLengthExtension) clientHello.getExtension(
                        ExtensionType.MAX_FRAGMENT_LENGTH.getValue());

        // Below TLS 1.2 signatureHashAlgorithms is not touched here.
        if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
            List l = null;
            SignatureAlgorithmsExtension signatureAlgorithms = (SignatureAlgorithmsExtension)
                    clientHello.getExtension(ExtensionType.SIGNATURE_ALGORITHMS.getValue());
            if (signatureAlgorithms != null) {
                l = Arrays.asList(signatureAlgorithms.getAlgorithms());
            }
            // Strict Suite B narrows the client's algorithms. Level 128 requires SHA256_ECDSA and
            // keeps SHA384_ECDSA if offered; level 192 requires and keeps only SHA384_ECDSA. Any
            // other level keeps whichever of the two were offered, needing at least one.
            if (suiteBEnabled && l != null && strict) {
                if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
                    if (!l.contains(HashAndSignature.SHA256_ECDSA)) {
                        throw new AlertException("Required SignatureHashAlgorithm " +
                                "ECDSA_SHA256 not available", 40);
                    }
                    signatureHashAlgorithms = new ArrayList();
                    signatureHashAlgorithms.add(HashAndSignature.SHA256_ECDSA);
                    if (l.contains(HashAndSignature.SHA384_ECDSA))
                        signatureHashAlgorithms.add(HashAndSignature.SHA384_ECDSA);
                } else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
                    if (!l.contains(HashAndSignature.SHA384_ECDSA)) {
                        throw new AlertException("Required SignatureHashAlgorithm " +
                                "ECDSA_SHA384 not available", 40);
                    }
                    signatureHashAlgorithms =
                        Arrays.asList(new HashAndSignature[] {HashAndSignature.SHA384_ECDSA});
                } else {
                    signatureHashAlgorithms = new ArrayList();
                    if (l.contains(HashAndSignature.SHA256_ECDSA))
                        signatureHashAlgorithms.add(HashAndSignature.SHA256_ECDSA);
                    if (l.contains(HashAndSignature.SHA384_ECDSA))
                        signatureHashAlgorithms.add(HashAndSignature.SHA384_ECDSA);
                    if (signatureHashAlgorithms.isEmpty()) {
                        throw new AlertException("Required SignatureHashAlgorithm " +
                                "ECDSA_SHA256 or ECDSA_SHA384 not available",
                                40);
                    }
                }
            } else {
                // Otherwise the client's list is used as sent. A client without the extension is
                // treated as accepting every scheme in ALL_SCHEMES.
                if (l != null) {
                    this.signatureHashAlgorithms = l;
                } else {
                    this.signatureHashAlgorithms =
                        Arrays.asList(HashAndSignature.ALL_SCHEMES);
                }
            }
        }

        // server_name is read only when SNI is enabled, so otherwise serverName stays null and
        // nothing is acknowledged.
        if (TlsConfig.isServerServerNameIndication()) {
            serverName =
                (ServerNameExtension)
                clientHello.getExtension(ExtensionType.SERVER_NAME.getValue());
        }

        ExtendedRandomExtension extendedRandom = (ExtendedRandomExtension)
            clientHello.getExtension(ExtensionType.EXTENSION_40.getValue());
        // The extended-random data is kept in clientFinishedData. negotiate uses it to size the
        // server random, and deriveMasterSecret passes it to the master secret computation.
        if(TlsConfig.isServerExtendedRandomRequired() && extendedRandom == null) {
            throw new AlertException("Extended Random required from client",
                    40);
        }
        if(extendedRandom != null) {
            clientFinishedData = extendedRandom.getExtensionData();
        }
    }

    /**
     * Retrieves all the extensions to send to the client
     * @return List of extensions to send to the client
     */
    private List<TlsExtension> buildServerExtensions(byte[] sessionHash) {
        List<TlsExtension> list = new ArrayList<TlsExtension>();

        // On resumption only renegotiation_info can be added to the list.
        if (!resuming) {
            TlsExtension ecPointFormats = clientHello.getExtension(ExtensionType.EC_POINT_FORMATS.getValue());
            // ec_point_formats is echoed back exactly as the client sent it, and only for suites
            // reporting isLegacy.
            if (securityParams.isLegacy() && ecPointFormats != null) {
                list.add(ecPointFormats);
            }
            if (truncatedHmacExtension != null) {
                list.add(truncatedHmacExtension);
            }

            if (serverNameAcknowledged) {
                list.add(serverName);
            }

            if (maxFragmentLengthExtension != null) {
                list.add(maxFragmentLengthExtension);
            }

            // Extended random is answered only above SSL 3.0, when enabled, and when a trailer
            // exists; it never exists on resumption.
            if(cipherSuite > ProtocolVersion.SSLV3.getCode() &&
                    TlsConfig.isServerExtendedRandomEnabled() &&
                    sessionHash != null) {
                list.add(new ExtendedRandomExtension(sessionHash));
            }
        }

        if (handshakeStarted) {
            // The payload is serverVerifyData followed by clientVerifyData. For example, two
            // 12-byte values give a 24-byte extension body.
            byte[] verifyData = new byte[serverVerifyData.length + clientVerifyData.length];
            System.arraycopy(serverVerifyData, 0, verifyData, 0, serverVerifyData.length);
            System.arraycopy(clientVerifyData, 0, verifyData, serverVerifyData.length, clientVerifyData.length);
            list.add(new RenegotiationInfoExtension(verifyData));
        }
        return list;
    }

    /**
     * Needs to check if the handler needs a certificate from the client
     * @return True if a client auth is required
     */
    private boolean needsClientAuth() {

        // With neither flag set the result is false, and an anonymous suite with either flag
        // alerts. If accepted issuers are configured a request is made. With none configured, a
        // required request alerts, while a merely requested one is dropped and false is returned.
        if (clientCertRequired || clientCertRequested) {
            if (securityParams.isAnonymous()) {
                throw new AlertException("Client authentication requested for anonymous cipher suite",
                        40);
            }
            if (!context.hasNoAcceptedIssuers()) {
                return true;
            } else if (clientCertRequired) {
                throw new AlertException("Client authentication required but no trust anchors supplied",
                        47);
            }
        }

        return false;
    }

    /**
     * Needs to send the client certificate request to the client
     */
    private void sendCertificate() {
        // The request lists the accepted issuers and every key type id. Signature schemes are
        // included only at TLS 1.2 and above; null is passed below that.
        X509Certificate[] certs = context.getAcceptedIssuers();

        byte[] keyTypes = KeyAlgorithm.ALL_IDS;
        HashAndSignature[] schemes = null;
        if (cipherSuite >= ProtocolVersion.TLS_V1_2.getCode()) {
            schemes = HashAndSignature.ALL_SCHEMES;
        }

        sendHandshakeMessage(new CertificateRequestMessage(
                keyTypes, certs, schemes));
    }

    /**
     * Needs to verify the client certificate after it was read
     */
    void verifyClientSignature() {
        // Runs only when the client sent a CertificateVerify. The master secret is passed in, so
        // deriveMasterSecret must run first. A false result and a GeneralSecurityException produce
        // the same alert code.
        if (certificateVerify != null) {
            try {
                if (!certificateVerify.verifySignature(peerPublicKey, provider,
                        certVerifyHash, masterSecret)) {
                    throw new AlertException("Client signature is not valid",
                            42);
                }
            } catch (GeneralSecurityException e) {
                throw new AlertException("Error during client signature verify ",
                        e, 42);
            }
        }
    }

    /**
     * The server never expects a server hello
     * @param serverHello Server Hello
     */
    @Override
    void handleServerHello(ServerHello serverHello) {
        unexpectedMessage(serverHello.getUniversalTagNumber());
    }

    /**
     * The server never expects a certificate request
     * @param request Certificate request
     */
    @Override
    void handleCertificateRequest(CertificateRequestMessage request) {
        unexpectedMessage(request.getUniversalTagNumber());
    }

    /**
     * Rejects a received server key exchange or server hello done
     */
    @Override
    void handleServerHelloDone() {
        // Whichever of serverKeyExchange or serverHelloDone is set is reported as unexpected; with
        // neither set, nothing happens.
        if (serverKeyExchange != null) {
            unexpectedMessage(serverKeyExchange.getUniversalTagNumber());
        } else if (serverHelloDone != null) {
            unexpectedMessage(serverHelloDone.getUniversalTagNumber());
        }
    }

    /**
     * Starts the key exchange at the server side
     */
    private void createKeyExchange() {
        // serverRandom must already be set by sendServerHello. DH keeps its parameters in dhParams
        // and ECDH keeps its key pair in ephemeralKeyPair, for use in deriveMasterSecret.
        try {
            KeyExchange exchange;
            if (keyExchangeType == CipherSuite2.KeyExchangeType.RSA) {
                exchange = new RsaKeyExchange(context.getSecureRandom(), clientRandom,
                        securityParams.isExport(), serverRandom, localPrivateKey,
                        provider, context.getPkcs11Params());
            } else if (keyExchangeType == CipherSuite2.KeyExchangeType.DH) {
                exchange = new DHServerKeyExchange(context.getSecureRandom(),
                        clientRandom, securityParams,
                        serverRandom, localPrivateKey, serverSignatureScheme, provider,
                        protocolVersion, context.getPkcs11Params());
                dhParams = ((DHServerKeyExchange) exchange).getDhParams();
            } else if (keyExchangeType == CipherSuite2.KeyExchangeType.ECDH) {
                // namedCurve is set here for the ECDH exchange and reused by deriveMasterSecret.
                namedCurve = selectNamedCurve();
                exchange = new ServerEcdhKeyExchange(
                        namedCurve, context.getSecureRandom(), clientRandom,
                        serverRandom, localPrivateKey, serverSignatureScheme,
                        provider, protocolVersion, context.getPkcs11Params());
                ephemeralKeyPair = ((ServerEcdhKeyExchange) exchange).getKeyPair();
            } else {
                throw new AlertException("Unknown/unsupported key exchange algorithm",
                        40);
            }
            // write it out
            sendHandshakeMessage(exchange);
            // localPrivateKey is replaced by the exchange's private key after sending, so
            // deriveMasterSecret works with the key this exchange returns.
            localPrivateKey = exchange.getPrivateKey();
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error while creating server key for exchange.", e,
                    40);
        }
    }

    /**
     * Sends the server certificate to the client
     */
    private void sendCertificateChain() {
        // A missing or empty chain ends the handshake. A chain that is sent is also recorded as
        // the session's local certificates.
        if ((certificateChain == null) || (certificateChain.length == 0)) {
            throw new AlertException("No server certificate setup",
                    47);
        }
        sendHandshakeMessage(new CertificateMessage(certificateChain));
        pendingSession.setLocalCertificates(certificateChain);
    }

    /**
     * The server never expects a hello request
     * @param helloRequest Server Hello request
     */
    @Override
    void handleHelloRequest(HelloRequest helloRequest) {
        unexpectedMessage(helloRequest.getUniversalTagNumber());
    }

    /**
     * Responsible for deriving the master secret on the server
     * based on the key exchange
     *
     */
    void deriveMasterSecret() {
        // Does nothing until a ClientKeyExchange has been received.
        if (clientKeyExchange != null) {
            if (keyExchangeType == CipherSuite2.KeyExchangeType.RSA) {
                RsaClientKeyExchange rsaExchange = (RsaClientKeyExchange) clientKeyExchange;
                // RSA decryption is given the version from the client's hello, not the negotiated
                // one.
                rsaExchange.decrypt(localPrivateKey, context.getSecureRandom(), clientProtocolVersion);
                premasterSecret = rsaExchange.getPremasterSecret();
            } else if (keyExchangeType == CipherSuite2.KeyExchangeType.DH) {
                DhClientKeyExchange dhExchange;
                // A non-empty DH message uses dhParams when a ServerKeyExchange produced them,
                // otherwise the fixed prime, generator and key from negotiate. An empty message
                // means the client's DH key came from its certificate, which must then be present.
                if (clientKeyExchange.getLength() != 0) {
                    dhExchange = (DhClientKeyExchange) clientKeyExchange;
                    if (dhParams != null) {
                        premasterSecret = dhExchange.computeSharedSecret(dhParams);
                    } else {
                        premasterSecret = dhExchange.computeSharedSecretWithKey(
                                dhGenerator, dhPrime, (DHPrivateKey) localPrivateKey);
                    }
                } else {
                    if (peerPublicKey == null) {
                        throw new AlertException("Client public key not received when expected",
                                40);
                    }
                    // empty client key exchange is allowed, use client certificate
                    premasterSecret = DHKeyParams.computeSharedSecret(
                            (DHPrivateKey) localPrivateKey, (DHPublicKey) peerPublicKey, provider);
                }
                // trim leading zeroes
                premasterSecret = ByteUtil.stripLeadingZeros(premasterSecret);
            } else if (keyExchangeType == CipherSuite2.KeyExchangeType.ECDH) {
                // The ECDH secret is used without the leading-zero stripping applied to DH. An
                // empty message again takes the client's key from its certificate.
                if (clientKeyExchange.getLength() != 0) {
                    if (ephemeralKeyPair != null) {
                        premasterSecret = ((EcdhClientKeyExchange)clientKeyExchange)
                        .computeSharedSecret(ephemeralKeyPair, namedCurve);
                    } else {
                        premasterSecret = ((EcdhClientKeyExchange)clientKeyExchange)
                        .computeSharedSecretWithKey(localPrivateKey, namedCurve);
                    }
                } else {
                    if (peerPublicKey == null) {
                        throw new AlertException("Client public key not received when expected",
                                40);
                    }
                    // empty client key exchange is allowed, use client certificate
                    premasterSecret =  ECKeyUtils.deriveEcSharedSecret(peerPublicKey, localPrivateKey, provider);
                }
            }
            // The suite's MAC name is passed only for TLS 1.2; earlier versions pass null.
            String macAlgorithm = null;
            if (isTls12()) {
                macAlgorithm = securityParams.getMacName();
            }

            // clientFinishedData and serverFinishedData carry each side's extended-random data, or
            // null when none was exchanged.
            masterSecret = KeyDerivation.computeMasterSecret(
                    premasterSecret, clientRandom, serverRandom, provider, cipherSuite,
                    macAlgorithm, clientFinishedData, serverFinishedData);
            // After the master secret is stored in the session, the premaster secret is zeroed and
            // the session keys that sendFinishedFlight installs are computed.
            pendingSession.setMasterSecret(masterSecret);
            // erase premaster secret
            Arrays.fill(premasterSecret, (byte) 0);
            computeSessionKeys();
        }
    }

    /**
     * Checks if the client and server will resume the session by checking
     * all the parameters of the session against the current requirements by
     * the client or the server
     * @param pendingSession Session to check for
     * @param protocolVersion Currently selected protocol version
     * @param requireClientAuth If the server will require client authentication
     * @param clientCipherSuites Client preferred cipher suites
     * @param serverCipherSuites Server cipher suites
     * @return True if we can resume the session
     */
    @SuppressWarnings("unchecked")
    private static boolean canResumeSession(
            SslSession pendingSession,
            ProtocolVersion protocolVersion,
            boolean requireClientAuth,
            List clientCipherSuites,
            List serverCipherSuites) {
        // protocol version equal to requested?
        if (!protocolVersion.equals(
                pendingSession.getProtocolVersion())) {
            return false;
        }
        // client authentication requested by server but no valid client cert?
        if (requireClientAuth) {
            // Only clientCertRequired is passed in, so a session without a verified peer is still
            // resumed when client auth is merely requested. getPeerPrincipal throwing
            // SSLPeerUnverifiedException marks such a session.
            try {
                pendingSession.getPeerPrincipal();
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        }

        // cipher suite still configured for service?
        if ((clientCipherSuites.contains(pendingSession.getSuite())
                == false)
                || (serverCipherSuites.contains(pendingSession.getSuite())
                        == false)) {
            return false;
        }
        // A session that used truncated HMAC is not resumed once the server configuration disables
        // it.
        if (pendingSession.getAttribute(
                ExtensionType.TRUNCATED_HMAC) != null
                && TlsConfig.isServerTruncatedHmac() == false) {
            return false;
        }
        return true;
    }

    /**
     * Picks the highest of the given protocol versions that the client supports.
     * @param list protocol versions in ascending order
     * @param clientProtoCode protocol version code sent by the client
     * @return the selected protocol version
     */
    @SuppressWarnings("unchecked")
    private static ProtocolVersion selectProtocolVersion(List list,
            int clientProtoCode) {
        // Walks down from the highest enabled version until its code is not above the client's.
        // With enabled codes 1, 2, 3: client code 2 returns the code-2 version, a code above 3
        // returns the highest, and a code below 1 exhausts the list and alerts.
        int n = list.size() -1;
        while (clientProtoCode < ((ProtocolVersion) list.get(n)).getCode()) {
            n--;
            if (n < 0) {
                ProtocolVersion clientProtocol =
                    ProtocolVersion.fromCode(clientProtoCode);
                throw new AlertException(
                        "Server cannot negotiate down to client protocol: "
                        + ((clientProtocol != null)
                                ? clientProtocol.toString()
                                : "" + clientProtoCode),
                                40);
            }
        }
        return (ProtocolVersion) list.get(n);
    }

    /**
     * Without Suite B active, the suite's preferred curve is used if the client accepts it, else
     * the first curve in namedCurves. With Suite B negotiated, the suite alone decides between
     * secp256r1 and secp384r1; otherwise the first listed curve is used.
     */
    private NamedCurve selectNamedCurve() {
        NamedCurve namedCurve;
        if (!suiteBEnabled) {
            if (securityParams.isSuiteB128Preferred() &&
                    namedCurves.contains(NamedCurve.SECP256R1)) {
                namedCurve = NamedCurve.SECP256R1;
            } else if (securityParams.isSuiteB192Preferred() &&
                    namedCurves.contains(NamedCurve.SECP384R1)) {
                namedCurve = NamedCurve.SECP384R1;
            } else {
                namedCurve = namedCurves.get(0);
            }
        } else if (suiteBNegotiated) {
            if (securityParams.isSuiteB128Preferred()) {
                namedCurve = NamedCurve.SECP256R1;
            } else {
                namedCurve = NamedCurve.SECP384R1;
            }
        } else {//Suite B not negotiated
            namedCurve = namedCurves.get(0);
        }
        if (Debug.session) {
            Debug.println("Named Curve = " + namedCurve.getName());
        }
        return namedCurve;
    }

    @Override
    void sendClientCertificate() {
        // Order matters here: verifyClientSignature needs the master secret from
        // deriveMasterSecret, and sendFinishedFlight installs keys that it computes.
        connection.post(new Runnable() {
            public void run() {
                deriveMasterSecret();
                verifyClientSignature();
                sendFinishedFlight();
            }
        });
    }

    void sendFinishedFlight() {
        // The server reads with the client's write key, IV and MAC key. Truncated HMAC is on
        // whenever truncatedHmacExtension is set.
        connection.setReadCipher(securityParams, clientWriteKey, clientIv,
                clientMacKey, truncatedHmacExtension != null);
    }

    /**
     * Processes a received handshake message; only a client hello is
     * accepted while waiting for it.
     */
    public void processV2ClientHello(ByteBuffer buffer) {
        if (Debug.packet) {
            logReceived(buffer);
        }
        // state 1: waiting for a client hello (message type 1)
        if (1 != state ||
                buffer.get(buffer.position() + 2) != 1) {
            unexpectedMessage(buffer.get(buffer.position() + 2));
        }
        int messageLen = buffer.position() + 2;
        // The message is parsed and added to the handshake hash before handleClientHello runs.
        ClientHello helloMsg = new ClientHello();
        helloMsg.parse(buffer);
        updateHandshakeHash(buffer, messageLen);
        handleClientHello(helloMsg);
    }

}

/*
 * Drives the server side of an SSL/TLS handshake. prepareHandshake resets state and either waits
 * for the first ClientHello or sends a HelloRequest. processRecord(ByteBuffer) parses the
 * ClientHello, and processClientHello applies the version and renegotiation rules.
 * startServerHandshake then either resumes a cached session with ServerHello, ChangeCipherSpec and
 * Finished, or negotiates a new one and sends ServerHello, Certificate, ServerKeyExchange,
 * CertificateRequest and ServerHelloDone. processClientMessages later runs key agreement, client
 * signature check and completion in one task. Fields such as clientCurves, signatureAlgorithms,
 * privateKey and serverRandom are written in one step and read in a later one, so the call order
 * matters.
 */
package com.rsa.sslj.keyexchange;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteArrayUtil;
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

public final class ServerHandshaker extends Handshaker {

	static final int HANDSHAKE_STEPS = 4;

	/**
	 * Stays true until a ClientHello passes every renegotiation check; after that each ClientHello
	 * is handled as a renegotiation.
	 */
	private boolean initialHandshake = true;
	/**
	 * The version the client offered, kept because RSA pre-master decryption is given it.
	 */
	private int clientVersion;

	private SuiteBMode suiteBMode = EngineContext.getConfiguration().suiteBMode;
	private boolean suiteBSupported = SuiteBSupport.isEnabled(suiteBMode);
	/**
	 * Set in startServerHandshake; selectCurve reads it to choose a fixed curve.
	 */
	private boolean suiteBNegotiated;

	private ClientHello clientHello;
	private List<NamedCurve> clientCurves;
	private List<SignatureHashAlgorithm> signatureAlgorithms;
	private ApplicationProtocolExtension applicationProtocols;
	private boolean alpnAccepted;
	private FragmentExtension fragmentExtension;
	
	/**
	 * Fixed lists used to narrow clientCurves in strict Suite B mode; the alert texts below name
	 * ids 24 and 23 as secp384r1 and secp256r1.
	 */
	private static final List<NamedCurve> CURVES_P384 = Arrays.asList(new NamedCurve[] {
		NamedCurve.forId(24) });
	private static final List<NamedCurve> CURVES_P256 = Arrays.asList(new NamedCurve[] {
		NamedCurve.forId(23) });
	private static final List<NamedCurve> CURVES_P256_P384 = Arrays.asList(new NamedCurve[] {
		NamedCurve.forId(23),
		NamedCurve.forId(24) });


	public ServerHandshaker(ServerConnection wrapper, CipherSuite handshakeSuite,
			String peerHost, int peerPort) {
		super(wrapper, handshakeSuite, peerHost, peerPort, true);
	}
	
	public void setClientAuthFlags(boolean wantClientAuth, boolean requireClientAuth) {
		this.wantClientAuth = wantClientAuth;
		this.requireClientAuth = requireClientAuth;
	}

	/**
	 * Sets state 1, the only state in which processRecord(ByteBuffer) takes a ClientHello without
	 * reporting it as unexpected. On the first handshake it just waits for the client. Later it
	 * sends a HelloRequest and records that, so a declining warning can be absorbed.
	 * previousSuites becomes clientSuites, which negotiateVersion searches as a list of protocol
	 * versions.
	 */
	public void prepareHandshake(List previousSuites, List localSuites, boolean canStartNewSession) {
		resetHandshakeState();

		this.clientSuites = new ArrayList(previousSuites);
		this.serverSuites = new ArrayList(localSuites);
		this.allowNewSession = canStartNewSession;

		this.state = 1;

		if (initialHandshake) {
			this.flushPending = true;
		} else {
			sendMessage(new HelloRequest());
			this.helloRequestSent = true;
		}
	}


	/**
	 * Clears only per-ClientHello fields; pointFormats and fragmentExtension are left here and are
	 * overwritten by processClientExtensions or restoreExtensions.
	 */
	@Override
	void resetHandshakeState() {
		super.resetHandshakeState();

		clientHello = null;
		clientVersion = 0;
		clientCurves = null;
		applicationProtocols = null;
		signatureAlgorithms = null;
		alpnAccepted = false;
	}

	@Override
	public void handleWarning(int state1, int state2) {
		// Under SSLv3, a warning with code 41 is ignored.
		if (state1 == 1 && state2 == 41
				&& protocolVersionCode == ProtocolVersion.SSLV3.getVersion()) {

			return;
		}

		// A warning 100 that answers our HelloRequest is accepted once and clears the flag; every
		// other warning goes to the superclass.
		if (state1 == 1 && state2 == 100
				&& this.helloRequestSent) {

			this.helloRequestSent = false;
			return;
		}

		super.handleWarning(state1, state2);
	}

	/**
	 * serverRandom2 is null on resumption. serverRandom is read back from the built message, so
	 * createKeyExchange and master secret derivation must run after this.
	 */
	private void sendServerHello(byte[] serverRandom1, byte[] serverRandom2) {
		this.serverExtendedRandom = serverRandom2;

		this.connection.setProtocolVersion(this.protocolVersion);

		ServerHello serverHello = new ServerHello(
				this.protocolVersionCode, this.session.getId(),
				this.cipherSuite.getCode(),
				buildServerExtensions(this.serverExtendedRandom), serverRandom1);

		sendMessage(serverHello);
		this.serverRandom = serverHello.getRandom();
	}

	@Override
	public void processClientHello(ClientHello hello) {
		this.helloRequestSent = false;

	    // With renegotiation disabled, a later ClientHello is dropped; a warning is sent only
	    // above SSLv3, and under SSLv3 nothing is sent.
	    if (!this.initialHandshake && !this.connection.isRenegotiationAllowed()) 
	    {
	        // Renegotiation is disabled: answer with a no_renegotiation warning
	        // instead of a fatal alert when the protocol is newer than SSLv3.
	        if (this.protocolVersionCode 
	        		> ProtocolVersion.SSLV3.getVersion())
	            connection.sendAlert(1, 100);
	        
	        return;
	    }

        // save the initial values
        clientHello = hello;
        clientVersion = hello.getClientVersion();
        // negotiateVersion may throw an alert here. protocolVersionCode must be set before the
        // SSLv3 test below.
        protocolVersion = negotiateVersion(clientSuites, clientVersion);
        protocolVersionCode = protocolVersion.getVersion();
        
        // Process renegotiation related extensions
        checkRenegotiationInfo();

        // A legacy renegotiation when secure renegotiation is required is fatal under SSLv3;
        // otherwise it gets a warning and the hello is dropped.
        if (!this.initialHandshake 
        		&& this.secureRenegotiation == false 
        		&& HandshakeOptions.isSecureRenegotiationRequired() == true) 
        {
            if (this.protocolVersionCode == ProtocolVersion.SSLV3.getVersion())
                throw new AlertException("Legacy (Insecure) Renegotiation is not permitted",
                                         40);
            
            // send a no_renegotiation warning
            connection.sendAlert(1, 100);
            return;
        }
        
        // Set only after every check passes; if checkRenegotiationInfo throws on the first hello,
        // the flag stays true.
        initialHandshake = false;
        // The rest of the handshake is handed to connection.runTask instead of running inline.
        connection.runTask(new Runnable() {
			public void run() {
				startServerHandshake();
			}
		});
	}

    /**
     * A renegotiation_info extension on a legacy renegotiation is fatal, and its data must equal
     * clientVerifyData. Its absence on a secure renegotiation is fatal. The SCSV is accepted only
     * on the initial handshake. An option can require one of the two on the initial handshake.
     */
    private void checkRenegotiationInfo() 
    {
        // Get the client's renegotiation_info extension
		RenegotiationInfoExtension reneg = (RenegotiationInfoExtension)
			clientHello.getExtension(ExtensionType.RENEGOTIATION_INFO.getType());

        if (reneg != null) {
            if (this.initialHandshake == false
            		&& this.secureRenegotiation == false)
                throw new AlertException("Legacy renegotiation handshake failed due to client supplying unexpected renegotiation_info extension",
                                         40);
            this.secureRenegotiation = true; // indicate secure renego
            
            if (Arrays.equals(reneg.getData(), clientVerifyData) == false)
                throw new AlertException("Received renegotiation_info extension with incorrect value",
                                         40);
            
            if (Debug.packet)
            	Debug.println("Received valid renegotiation_info extension from client");
        } 
        else if (initialHandshake == false
        		&& secureRenegotiation == true) {
            throw new AlertException("Secure renegotiation handshake failed due to client not supplying required renegotiation_info extension",
                                     40);
        }
        
        // Client signalled secure renegotiation support via the SCSV
		if (clientHello.hasRenegotiationScsv()) {
			if (initialHandshake == false)
				throw new AlertException(
						"Renegotiation handshake failed due to client supplying TLS_RENEGO_PROTECTION_REQUEST SCSV",
						40);

			if (Debug.packet)
				Debug.println("Received TLS_RENEGO_PROTECTION_REQUEST SCSV from client");

			this.secureRenegotiation = true;
		}

        // processed all received extensions
        // secureRenegotiation indicates the type of handshake
        if (this.initialHandshake
        		&& this.secureRenegotiation == false
        		&& HandshakeOptions.isRenegotiationInfoRequired() == true) {
        	Debug.println("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV");
            throw new AlertException("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV",
                                     40);
        }
    }

	/**
	 * Chooses between resuming a cached session and a full handshake, sends the server's first
	 * flight, and sets the next state.
	 */
	public void startServerHandshake() {
		List clientSupportedSuites = this.clientHello.getCipherSuites();
		byte[] sessionId = this.clientHello.getSessionId();
		this.clientRandom = this.clientHello.getRandom();

		this.resumed = false;

		// Resumption is tried only when the client sent a session id, peerHost is known and
		// peerPort is not -1.
		if (sessionId != null && peerHost != null
				&& peerPort != -1) {

			SessionCache sessionCache = (SessionCache) EngineContext
					.getSessionContext();

			ServerSession requestedSession = (ServerSession) sessionCache.getSession(sessionId);

			// The cached session must match the id exactly, be valid, and pass isSessionReusable
			// against the negotiated version and both suite lists.
			if (requestedSession != null
					&& Arrays.equals(requestedSession.getId(),
							sessionId)
					&& requestedSession.isValid()
					&& isSessionReusable(
							requestedSession, protocolVersion,
							requireClientAuth,
							clientSupportedSuites, serverSuites)) {
				
				session = requestedSession;
				this.cipherSuite = session.getCipherSuite();
				resumed = true;
				restoreExtensions();

				if (Debug.isSession()) {
					Debug.println("***Existing session Session Id",
							session.getId(), true);
					Debug.println("Protocol: "
							+ protocolVersion.toString());
					Debug.println("Cipher Suite: "
							+ this.cipherSuite.getName());
				}
				
				if (this.cipherSuite == null) {
					throw new AlertException(
							"No shared ciphers for protocol",
							47);
				}

				keyExchangeAlgorithm = this.cipherSuite
						.getKeyExchange().getAlgorithm();

				// Resumption has no extended random, so generateRandom gets 0 and false, and
				// sendServerHello gets null.
				byte[] serverRandom = ServerHello.generateRandom(EngineContext
						.getSecureRandom(), 0, false);

				sendServerHello(
						ServerHello.randomPart(serverRandom), null);

				// Keys come from the cached master secret, so no certificate or key exchange is
				// sent. ChangeCipherSpec and Finished follow ServerHello at once, and state
				// becomes 100.
				this.masterSecret = session.getMasterSecret();
				deriveKeys();

				if (fragmentExtension != null)
					connection.setMaxFragmentLength(fragmentExtension.getMaxFragmentLength());

				sendChangeCipherSpec();
				this.state = 100;
				this.flushPending = true;
				// Finished is computed over the hash snapshot at this point, which covers the
				// hellos only.
				sendFinished(handshakeHash.snapshot(), false);
				return;

			}
		}

		if (!allowNewSession)
			throw new AlertException(new SSLException(
					"Handshake cannot be completed, as new session cannot be started"),
					47);

		// Must run before the random is built, because it sets extendedRandom. It must also run
		// before negotiation, because it fills clientCurves and signatureAlgorithms.
		processClientExtensions(clientHello);

		// For example, a 32-byte client extended random makes generateRandom add 32 bytes, which
		// randomPart and extendedRandomPart then split apart.
		int extLength = (extendedRandom == null) ? 0
				: extendedRandom.length;
		boolean hasExtRand = (extendedRandom != null);
		byte[] serverRandom = ServerHello
				.generateRandom(EngineContext.getSecureRandom(), extLength,
						hasExtRand);
		byte[] sessionSpecificRandom = ServerHello
				.randomPart(serverRandom);
		byte[] actualExtendedRandom = ServerHello.extendedRandomPart(
				serverRandom, extLength, hasExtRand);

		List previousVersions = new ArrayList();

		// If protocolVersionCode is two above SSLv3's code, the list holds three versions, from
		// highest down to SSLv3.
		for (int i = protocolVersionCode; i >= ProtocolVersion.SSLV3
				.getVersion(); --i) {
			previousVersions.add(ProtocolVersion.valueOf(i));
		}

		List selectedSuites = CipherSuiteSelector.suitesForProtocols(previousVersions);
		List availableSuites = CipherSuiteSelector.intersect(
				serverSuites, selectedSuites);

		boolean requestCertificate = requireClientAuth || wantClientAuth;

		// What remains are the client's suites that the server enabled and that belong to one of
		// those versions.
		List strongSuites = CipherSuiteSelector.intersect(
				clientSupportedSuites, availableSuites);

		if (strongSuites.isEmpty()) {
			throw new AlertException(
					"No shared ciphers for protocol", 47);
		}

		// sigAlgorithms holds the client's application protocol names, or null without that
		// extension.
		String[] sigAlgorithms = applicationProtocols == null ? null
				: applicationProtocols.getProtocols();
		CipherSuiteNegotiator negotiator = (CipherSuiteNegotiator) EngineContext
				.getCipherSuiteNegotiator();

		// Returns the suite with its key, certificates and any chosen application protocol; null
		// means no usable match.
		CipherSuiteNegotiator.NegotiationResult chosenSuite = negotiator.negotiate(
				strongSuites, signatureAlgorithms, clientCurves, sigAlgorithms, protocolVersion,
				requestCertificate, suiteBMode, null);

		if (chosenSuite == null) {
			throw new AlertException(
					"No shared ciphers for protocol", 47);
		}

		cipherSuite = chosenSuite.getCipherSuite();
		// The version is derived again from the chosen suite and may end up below the one
		// negotiated earlier.
		protocolVersion = CipherSuiteSelector.protocolFor(cipherSuite,
				protocolVersionCode);
		protocolVersionCode = protocolVersion.getVersion();

		keyExchangeAlgorithm = cipherSuite.getKeyExchange().getAlgorithm();

		suiteBNegotiated = SuiteBSupport.isSuiteBCipherSuite(suiteBMode, cipherSuite);

		// Anonymous suites leave keys and certificates unset and skip the Certificate message.
		if (!cipherSuite.isAnonymous()) {
			useDhParams = cipherSuite.getKeyExchange().isDh();
			useEcCurve = cipherSuite.getKeyExchange().isEcdh();
			privateKey = chosenSuite.getPrivateKey();
			publicKey = chosenSuite.getPublicKey();
			serverCertificates = chosenSuite.getCertificates();

			if (useDhParams) {
				DHParameterSpec dhParams = ((DHPublicKey) publicKey)
						.getParams();
				dhPrime = dhParams.getP();
				dhGenerator = dhParams.getG();
			} else if (useEcCurve) {
				namedCurve = NamedCurve.fromKey(publicKey);
				if (Debug.isSession()) {
					Debug.println("Named Curve = "
							+ namedCurve.getName());
				}
			}

			// negotiatedCurves is set only for TLS 1.2 and later when signatureAlgorithms exists;
			// otherwise this method leaves it as it is.
			if ((protocolVersion.compareTo(ProtocolVersion.TLSV12) >= 0)
					&& signatureAlgorithms != null) {
				negotiatedCurves = chosenSuite.getSignatureAlgorithm();
			}
		}

		// The session id is derived from the server random; with the indicator option, its last 12
		// bytes are replaced.
		byte[] newSessionId = adjustRandom(sessionSpecificRandom);
		session = ServerSession.create(protocolVersionCode,
				cipherSuite, newSessionId, peerHost,
				peerPort);

		// If Suite B was negotiated but none of the four predicates match, no status is set.
		if (suiteBNegotiated) {
			if (cipherSuite.isSuiteB128()) {
				session.setConnectionStatus(SuiteBMode.ConnectionStatus.SUITEB_128);
			} else if (cipherSuite.isSuiteB192()) {
				session.setConnectionStatus(SuiteBMode.ConnectionStatus.SUITEB_192);
			} else if (cipherSuite.isSuiteB128Transitional()) {
				session.setConnectionStatus(SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
			} else if (cipherSuite.isSuiteB192Transitional()) {
				session.setConnectionStatus(SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
			}
		} else {
			session.setConnectionStatus(SuiteBMode.ConnectionStatus.NOT_SUITEB);
		}

		// alpnAccepted must be set before sendServerHello, because buildServerExtensions reads it.
		if (chosenSuite.getApplicationProtocol() != null) {
			session.putExtension(ExtensionType.APPLICATION_PROTOCOLS,
					applicationProtocols);
			alpnAccepted = true;
		}

			sendServerHello(sessionSpecificRandom,
				actualExtendedRandom);

		// Stored in the session so that restoreExtensions can reapply it on resumption.
		if (pointFormats != null)
			session.putExtension(
					ExtensionType.POINT_FORMATS, pointFormats);

		if (fragmentExtension != null) {
			session.putExtension(ExtensionType.MAX_FRAGMENT_LENGTH, fragmentExtension);
			connection.setMaxFragmentLength(fragmentExtension.getMaxFragmentLength());
		}
		
		if (!cipherSuite.isAnonymous()) {
			sendServerCertificate();
		}

		// Runs after ServerHello, so the signed randoms include the final serverRandom.
		if (KeyExchange.requiresServerKeyExchange(cipherSuite, publicKey)) {
			createKeyExchange();
		}

		flushPending = true;

		// State 11 when a client certificate is expected, otherwise 16. ServerHelloDone always
		// goes last.
		if (requiresClientAuth()) {
			sendCertificateRequest();
			state = 11;
		} else {
			state = 16;
		}
		sendMessage(new ServerHelloDone());
	}
	
	 /**
	  * For example, with the indicator enabled a 32-byte random keeps bytes 0–19 and takes the 12
	  * indicator bytes at 20–31. Otherwise it is copied unchanged.
	  */
	 private static byte[] adjustRandom(byte[] srcRandom)
	  {
		   byte[] dstRandom = new byte[32];
		       if (HandshakeOptions.isServerRandomIndicatorEnabled()) 
		       {
		           // keep the first 20 bytes and append the 12 byte indicator
		           System.arraycopy(srcRandom, 0, dstRandom, 0, 20);
		           System.arraycopy(ServerHello.RANDOM_INDICATOR, 0, dstRandom, 20, 12);
		       }
		       else  dstRandom = (byte[]) srcRandom.clone();
		    
		    return dstRandom;
	  }

	/**
	 * Restore parameters for a resumed session.
	 */
	private void restoreExtensions() {
		// Only point formats and fragment length are restored; curves, signature algorithms and
		// ALPN are not needed on the resumed path.
		pointFormats = (PointFormatsExtension) session
				.getExtension(ExtensionType.POINT_FORMATS);
		fragmentExtension = (FragmentExtension) session
				.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH);
	}

	/**
	 * Reads the ClientHello extensions into fields for negotiation. In strict Suite B mode it
	 * narrows curves and signature algorithms to the level, or throws an alert when nothing fits.
	 */
	private void processClientExtensions(ClientHello clientHelloMessage) {
		SupportedCurvesExtension supportedCurvesExtension = (SupportedCurvesExtension) clientHelloMessage
				.getExtension(ExtensionType.SUPPORTED_CURVES
						.getType());
		
		SuiteBMode.SecurityLevel securityLevel = suiteBMode.getSecurityLevel();
		
		boolean strictMode = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT);
		
		if (supportedCurvesExtension != null) {
			clientCurves = supportedCurvesExtension.getCurves();
			
			// The chosen level decides the curves: 192 needs id 24, 128 needs id 23, any other
			// level keeps whichever of the two the client listed.
			if (suiteBSupported && strictMode) {
				NamedCurve curve384 = NamedCurve.forId(24);
				NamedCurve curve256 = NamedCurve.forId(23);

				if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
					if (clientCurves.contains(curve384)) {
						clientCurves = CURVES_P384;
					} else {
						throw new AlertException(
								"Required curve secp384r1 not supported by the client",
								40);
					}
				} else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
					if (clientCurves.contains(curve256)) {
						clientCurves = CURVES_P256;
					} else {
						throw new AlertException(
								"Required curve secp256r1 not supported by the client",
								40);
					}
				} else {
					// retainAll edits the extension's list in place; for example, ids 23, 25 and
					// 24 become 23 and 24.
					clientCurves.retainAll(CURVES_P256_P384);
					if(clientCurves.isEmpty()){
						throw new AlertException(
								"Required curves secp384r1 and secp256r1 not supported by the client",
								40);
					}	
				}	
			}
		} else if (suiteBSupported && strictMode) {
            if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
            	clientCurves = CURVES_P384;
            } else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
            	clientCurves = CURVES_P256;
            } else {
            	clientCurves = CURVES_P256_P384;
            }	
		} else {
		
			clientCurves = NamedCurve.DEFAULT_CURVES;
		}

		if (HandshakeOptions
				.isPointFormatsEnabled()) {

			pointFormats = (PointFormatsExtension) clientHelloMessage
					.getExtension(ExtensionType.POINT_FORMATS.getType());
		}

		fragmentExtension = (FragmentExtension) clientHelloMessage
				.getExtension(ExtensionType.MAX_FRAGMENT_LENGTH
						.getType());

		// Below TLS 1.2, signatureAlgorithms stays null, as resetHandshakeState left it.
		if (protocolVersion.compareTo(ProtocolVersion.TLSV12) >= 0) {

			List supportedAlgorithms = null;

			SignatureAlgorithmsExtension signatureAlgorithmsExtension = (SignatureAlgorithmsExtension) clientHelloMessage
					.getExtension(ExtensionType.SIGNATURE_ALGORITHMS
							.getType());
			if (signatureAlgorithmsExtension != null) {
				supportedAlgorithms = Arrays.asList(signatureAlgorithmsExtension
						.getAlgorithms());
			}

			if (suiteBSupported && supportedAlgorithms != null && strictMode) {
				// Level 128 requires ECDSA_SHA256 and adds ECDSA_SHA384 as a second choice when
				// offered.
				if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
					if (supportedAlgorithms.contains(SignatureHashAlgorithm.ECDSA_SHA256)) {
						signatureAlgorithms = new ArrayList<>();
						signatureAlgorithms.add(SignatureHashAlgorithm.ECDSA_SHA256);
						if (supportedAlgorithms.contains(SignatureHashAlgorithm.ECDSA_SHA384)) {
							signatureAlgorithms.add(SignatureHashAlgorithm.ECDSA_SHA384);
						}
					} else {
						throw new AlertException(
								"Required SignatureHashAlgorithm ECDSA_SHA256 not available",
								40);
					}
				} else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
					if (supportedAlgorithms.contains(SignatureHashAlgorithm.ECDSA_SHA384)) {
						signatureAlgorithms = Arrays
								.asList(new SignatureHashAlgorithm[] { SignatureHashAlgorithm.ECDSA_SHA384 });
					} else {
						throw new AlertException(
								"Required SignatureHashAlgorithm ECDSA_SHA384 not available",
								40);
					}
				} else {
					signatureAlgorithms = new ArrayList<>();
					if (supportedAlgorithms.contains(SignatureHashAlgorithm.ECDSA_SHA256)) {
						signatureAlgorithms.add(SignatureHashAlgorithm.ECDSA_SHA256);
					}
					if (supportedAlgorithms.contains(SignatureHashAlgorithm.ECDSA_SHA384)) {
						signatureAlgorithms.add(SignatureHashAlgorithm.ECDSA_SHA384);
					}
					if (signatureAlgorithms.isEmpty()) {
						throw new AlertException(
								"Required SignatureHashAlgorithm ECDSA_SHA256 or ECDSA_SHA384 not available",
								40);
					}	
				}		
			}	else if (supportedAlgorithms != null) {
				// Outside strict Suite B the client's list is used as is, or the full supported
				// list when the client sent none.
				signatureAlgorithms = supportedAlgorithms;
			}	else {
				signatureAlgorithms = Arrays.asList(SignatureHashAlgorithm.SUPPORTED);
			}
		}

		if (HandshakeOptions
				.isApplicationProtocolsEnabled()) {

			applicationProtocols = (ApplicationProtocolExtension) clientHelloMessage
					.getExtension(ExtensionType.APPLICATION_PROTOCOLS.getType());
		}

		ExtendedRandomExtension extendedRandomExtension = (ExtendedRandomExtension) clientHelloMessage
				.getExtension(ExtensionType.EXTENDED_RANDOM
						.getType());

		// With the option on, a missing extended random is fatal; without it, extendedRandom keeps
		// its earlier value.
		if (HandshakeOptions.isExtendedRandomRequired()
				&& (extendedRandomExtension == null)) {
			throw new AlertException("Extended Random required from client",
					40);
		} else if (extendedRandomExtension != null)
			extendedRandom = extendedRandomExtension
					.getExtendedRandom();
	}

	/**
	 * On a full handshake it echoes the accepted extensions; on resumption only renegotiation_info
	 * can be sent.
	 */
	private List<HelloExtension> buildServerExtensions(byte[] extendedRandom1) {
		List helloExtensions = new ArrayList();

		if (!resumed) {
			HelloExtension secureRenegotiationRequested = clientHello
					.getExtension(ExtensionType.ECHOED
							.getType());
			
			// The client's ECHOED extension is sent back unchanged when the suite allows it.
			if (this.cipherSuite.allowsEchoedExtension()
					&& secureRenegotiationRequested != null)
				helloExtensions.add(secureRenegotiationRequested);

			if (pointFormats != null)
				helloExtensions.add(pointFormats);

			if (alpnAccepted)
				helloExtensions.add(applicationProtocols);

			if (fragmentExtension != null)
				helloExtensions.add(fragmentExtension);

			// The extended random goes out only above SSLv3, with the option enabled and a value
			// present.
			if (protocolVersionCode > ProtocolVersion.SSLV3
					.getVersion() && HandshakeOptions.isExtendedRandomEnabled()	&& extendedRandom1 != null)
				helloExtensions.add(new ExtendedRandomExtension(extendedRandom1));
		}

		// The data is clientVerifyData followed by serverVerifyData; two 12-byte values give 24
		// bytes.
		if (this.secureRenegotiation) {
			byte[] secureData = new byte[this.clientVerifyData.length
					+ this.serverVerifyData.length];
			System.arraycopy(this.clientVerifyData, 0, secureData, 0,
					this.clientVerifyData.length);
			System.arraycopy(this.serverVerifyData, 0, secureData,
					this.clientVerifyData.length, this.serverVerifyData.length);
			helloExtensions.add(new RenegotiationInfoExtension(secureData));
		}

		return helloExtensions;
	}

	/**
	 * Returns true when auth is wanted or required and trust anchors exist, or the option allows
	 * none. Without anchors, required auth is fatal and wanted auth is dropped. Anonymous suites
	 * are always rejected here.
	 */
	private boolean requiresClientAuth() {
		if (requireClientAuth || wantClientAuth) {
			if (cipherSuite.isAnonymous())
				throw new AlertException(
						"Client authentication requested for anonymous cipher suite",
						40);

			if (!EngineContext
					.isTrustAnchorListEmpty()) {
				return true;
			} else if (HandshakeOptions.allowsClientAuthWithoutTrustAnchors()) {
				return true;
			} else if (requireClientAuth) {
				throw new AlertException(
						"Client authentication required but no trust anchors supplied",
						47);
			}
		}

		return false;
	}

	private void sendCertificateRequest() {

		X509Certificate[] trustAnchors = EngineContext
				.getTrustAnchors();
		byte[] certTypes = ClientCertificateTypes.DEFAULT;
		SignatureHashAlgorithm[] algorithms = null;

		// Signature algorithms are listed only from TLS 1.2; below that, null is passed.
		if (this.protocolVersionCode >= ProtocolVersion.TLSV12.getVersion()) {
			algorithms = SignatureHashAlgorithm.SUPPORTED;
		}

		sendMessage(new CertificateRequest(certTypes, trustAnchors, algorithms));
	}

	/**
	 * Does nothing without a client certificate verifier; a false result and a
	 * GeneralSecurityException both become alert 42.
	 */
	void verifyClientSignature() {
		if (clientCertVerifier != null) {
			try {
				if (!clientCertVerifier.verify(clientPublicKey,
						provider, handshakeMessages, this.masterSecret)) {
					throw new AlertException("Client signature is not valid",
							42);
				}
			} catch (GeneralSecurityException e) {
				throw new AlertException(
						"Error during client signature verify ", e,
						42);
			}
		}
	}

	@Override
	void processRecord(ServerHello message) {
		sendFlight(message.getEncoded());
	}

	@Override
	void processRecord(CertificateRequest message) {
		sendFlight(message.getEncoded());
	}

	/**
	 * Resends the last hello if there is one, otherwise the last flight.
	 */
	@Override
	void sendFlight() {
		if (lastHelloMessage != null) {
			sendFlight(lastHelloMessage.getEncoded());
		} else if (lastFlightMessage != null) {
			sendFlight(lastFlightMessage.getEncoded());
		}
	}

	/**
	 * Builds and sends the ServerKeyExchange for RSA, DH or ECDH. For DH and ECDH it keeps the
	 * ephemeral public key, which processClientKeyExchange checks first.
	 */
	private void createKeyExchange() {

		try {

			KeyExchange serverKeyExchange;

			if (this.keyExchangeAlgorithm == KeyExchangeAlgorithm.Kind.RSA) {
				
				serverKeyExchange = new RsaServerKeyExchange(EngineContext.getSecureRandom(),
						clientRandom, cipherSuite.isExportable(), serverRandom, privateKey,
						provider, EngineContext.getSignatureParameters());

			} else if (this.keyExchangeAlgorithm == KeyExchangeAlgorithm.Kind.DH) {

				serverKeyExchange = new DhServerKeyExchange(EngineContext.getSecureRandom(), clientRandom,
						cipherSuite, serverRandom, privateKey, negotiatedCurves,
						provider, protocolVersion, EngineContext.getSignatureParameters());

				serverDhPublicKey = ((DhServerKeyExchange) serverKeyExchange)
						.getEphemeralKey();

			} else if (keyExchangeAlgorithm == KeyExchangeAlgorithm.Kind.ECDH) {

				// The curve is chosen here so that the same namedCurve is used later for the
				// client's point.
				namedCurve = selectCurve();
				serverKeyExchange = new EcdhServerKeyExchange(namedCurve, EngineContext
						.getSecureRandom(), clientRandom, serverRandom, privateKey,
						negotiatedCurves, provider, protocolVersion, EngineContext
								.getSignatureParameters());
				serverEcdhPublicKey = ((EcdhServerKeyExchange) serverKeyExchange).getEphemeralKey();
			}

			else {
				throw new AlertException(
						"Unknown/unsupported key exchange algorithm",
						40);
			}

			sendMessage(serverKeyExchange);

			// From here privateKey is the exchange's key, so the temporary RSA key is the one used
			// to decrypt.
			privateKey = serverKeyExchange.getPrivateKey();
		} catch (GeneralSecurityException e) {
			throw new AlertException(
					"Error while creating server key for exchange.", e,
					40);
		}
	}

	private void sendServerCertificate() {

		if (serverCertificates == null || serverCertificates.length == 0) {
			throw new AlertException("No server certificate setup",
					47);
		}
		sendMessage(new CertificateMessage(serverCertificates));
		session.setLocalCertificates(serverCertificates);
	}

	@Override
	void handleHelloRequest(HelloRequest message) {
		sendFlight(message.getEncoded());
	}

	/**
	 * Derives the pre-master secret for the key exchange kind, then the master secret and keys. If
	 * no client key exchange was received, nothing happens.
	 */
	void processClientKeyExchange() {

		if (clientKeyExchange != null) {

			if (keyExchangeAlgorithm == KeyExchangeAlgorithm.Kind.RSA) {
				RsaClientKeyExchange rsaClientKeyExchange = (RsaClientKeyExchange) clientKeyExchange;
				rsaClientKeyExchange.decryptPreMasterSecret(privateKey, EngineContext.getSecureRandom(),
						this.clientVersion);
				preMasterSecret = rsaClientKeyExchange.getPreMasterSecret();

			}

			else if (keyExchangeAlgorithm == KeyExchangeAlgorithm.Kind.DH) {
				// Encoding 0 means agreement with clientPublicKey; any other value means
				// computeSecret on the client's message, with the server's ephemeral key if it
				// exists, otherwise its static DH key.
				if (clientKeyExchange.getPublicValueEncoding() != 0) {
					DhClientKeyExchange dhClientKeyExchange = (DhClientKeyExchange) clientKeyExchange;
					if (serverDhPublicKey != null) {
						preMasterSecret = dhClientKeyExchange
								.computeSecret(serverDhPublicKey);
					} else {
						preMasterSecret = dhClientKeyExchange.computeSecret(dhGenerator,
								dhPrime, (DHPrivateKey) privateKey);
					}
				} else {
					if (clientPublicKey == null) {
						throw new AlertException(
								"Client public key not received when expected",
								40);
					}
					preMasterSecret = DhKeyAgreement.agree(	(DHPrivateKey) privateKey,
							(DHPublicKey) clientPublicKey, provider);
				}

				// Leading zeros are stripped for DH only, before derivation.
				preMasterSecret = ByteArrayUtil.stripLeadingZeros(preMasterSecret);
			} else if (keyExchangeAlgorithm == KeyExchangeAlgorithm.Kind.ECDH) {
				if (clientKeyExchange.getPublicValueEncoding() != 0) {
					if (this.serverEcdhPublicKey != null) {
						preMasterSecret = ((EcdhClientKeyExchange) clientKeyExchange)
								.computeSecret(serverEcdhPublicKey, namedCurve);
					} else {
						preMasterSecret = ((EcdhClientKeyExchange) clientKeyExchange)
								.computeSecret(privateKey, namedCurve);
					}
				} else {
					if (clientPublicKey == null)
						throw new AlertException(
								"Client public key not received when expected",
								40);

					preMasterSecret = EcdhKeyAgreement.agree(clientPublicKey,
							privateKey, provider);
				}
			}
			String sniHostName = null;
			if (isServerNameRequested()) {
				sniHostName = cipherSuite.getServerName();
			}

			// serverRandom and serverExtendedRandom were set by sendServerHello, which must have
			// run first.
			masterSecret = MasterSecretDeriver.derive(preMasterSecret,
					clientRandom, serverRandom, provider,
					protocolVersionCode, sniHostName, extendedRandom,
					serverExtendedRandom);

			session.setMasterSecret(masterSecret);
			// The pre-master secret is zeroed once the session holds the master secret.
			Arrays.fill(preMasterSecret, (byte) 0);
			deriveKeys();
		}

	}

	/**
	 * A cached session is reusable only if the version matches, a peer principal exists when
	 * client auth is required, and both sides still list its suite. Point formats stored in it
	 * also need that option still enabled.
	 */
	private static boolean isSessionReusable(ServerSession session,
			ProtocolVersion version, boolean clientAuth, List clientSupportedSuites,
			List serverSupportedSuites) {
		if (!version.equals(session.getProtocolVersion())) {
			return false;
		}

		if (clientAuth) {
			try {
				session.getPeerPrincipal();
			} catch (SSLPeerUnverifiedException e) {
				return false;
			}
		}

		if (!clientSupportedSuites.contains(session.getCipherSuite()))
			return false;

		if (!serverSupportedSuites.contains(session.getCipherSuite()))
			return false;

		if ((session.getExtension(ExtensionType.POINT_FORMATS) != null)
				&& !HandshakeOptions.isPointFormatsEnabled()) {
			return false;
		}

		return true;
	}

	/**
	 * Scans from the end of the list backwards for the first entry not above clientVersion. With
	 * codes a<b<c and a client at b, c is skipped and b is returned. If every entry is higher, the
	 * alert names the client version.
	 */
	private static ProtocolVersion negotiateVersion(
			List clientSupportedProtocolVersions, int clientVersion) {
		int i = clientSupportedProtocolVersions.size() - 1;
		while (clientVersion < ((ProtocolVersion) clientSupportedProtocolVersions
				.get(i)).getVersion()) {
			--i;
			if (i < 0) {
				ProtocolVersion pv = ProtocolVersion
						.valueOf(clientVersion);
				throw new AlertException(
						"Server cannot negotiate down to client protocol: "
								+ ((pv != null) ? pv.toString()
										: new StringBuilder().append(
												clientVersion).toString()),
						40);
			}
		}
		return (ProtocolVersion) clientSupportedProtocolVersions
				.get(i);
	}

	/**
	 * Without Suite B, it takes the suite's preferred curve if the client listed it, else the
	 * client's first curve. With Suite B negotiated, the curve is fixed by the suite. Otherwise it
	 * takes the first of the narrowed list.
	 */
	private NamedCurve selectCurve() {
		NamedCurve curve;
		if (suiteBSupported == false) {
			if (cipherSuite.prefersP256()
					&& clientCurves.contains(NamedCurve.P256)) {
				curve = NamedCurve.P256;
			} else if (cipherSuite.prefersP384()
					&& clientCurves.contains(NamedCurve.P384)) {
				curve = NamedCurve.P384;
			} else {
				curve = (NamedCurve) clientCurves.get(0);
			}
		} else if (this.suiteBNegotiated) {
			if (cipherSuite.prefersP256()) {
				curve = NamedCurve.P256;
			} else {
				curve = NamedCurve.P384;
			}
		} else {
			curve = (NamedCurve) clientCurves.get(0);
		}

		if(Debug.isSession())
			Debug.println("Named Curve = " + curve.getName());
		return curve;
	}

	@Override
	void processClientMessages() {
		// Key agreement, signature check and completion run in this order in one task, since each
		// uses the previous step's result.
		connection.runTask(new Runnable() {

			public void run() {
				processClientKeyExchange();

				verifyClientSignature();

				sendFinishedMessage();
			}
		});
	}

	/**
	 * The last flag tells the connection whether point formats were sent.
	 */
	void sendFinishedMessage() {
		connection.handshakeCompleted(cipherSuite, certificateSent, secureClient,
				handshakeHashVerify, pointFormats != null);
	}

	public void processRecord(ByteBuffer message) {
		
		if(Debug.isPacket()){
			readHeader(message);
		}
		// anything other than an expected ClientHello is reported first
		if (this.state != 1 || message.get(message.position() + 2) != 1) {
			handleUnexpectedMessage(message.get(message.position() + 2));
		}
		// Captured before parse moves the buffer position.
		int prevPosition = message.position() + 2;

		ClientHello record = new ClientHello();
		record.parse(message);
		processRecord(message, prevPosition);
		processClientHello(record);
	}
}

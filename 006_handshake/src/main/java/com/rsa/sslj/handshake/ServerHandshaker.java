/*
 * Runs the server half of an SSL/TLS handshake. readHandshakeMessage parses an incoming
 * ClientHello. processClientHello negotiates the version and applies the renegotiation-info rules,
 * then hands doHandshake to connection.execute. doHandshake either resumes a cached session or
 * picks a suite, key and curve and queues ServerHello, Certificate, an optional ServerKeyExchange
 * and CertificateRequest, and ServerHelloDone. completeKeyExchange later derives the master
 * secret, checks any CertificateVerify and installs the ciphers. Each step reads inherited fields
 * set by the one before it, so the calls must come in that order; reset clears the per-handshake
 * state, while initialHandshake survives it to mark renegotiations.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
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
 * Server side of an SSL handshake.
 */
public final class ServerHandshaker extends HandshakeState {

	static final int RENEGO_LIMIT = 4;

	/**
	 * Tracks if this is the initial or a renegotiation handshake.
	 */
	private boolean initialHandshake = true;

	/**
	 * The protocol version field from the Client Hello message.
	 */
	private int clientVersion;

	private final SuiteBMode suiteBMode;

	/**
	 * Computed once in the constructor; parseExtensions and chooseNamedCurve narrow curves and
	 * signature schemes only when this is true.
	 */
	private final boolean suiteBEnforced;

	/**
	 * Set for each new session in doHandshake from the chosen suite; when true, chooseNamedCurve
	 * takes the curve from the suite instead of from the client's list.
	 */
	private boolean suiteBActive;

	/**
	 * Kept by processClientHello because doHandshake and buildServerExtensions run afterwards and
	 * read the same hello; reset clears it.
	 */
	private ClientHello clientHello;

	/**
	 * Curves the server may use for ECDH, filled by parseExtensions from the client's list or
	 * defaults, and possibly narrowed to the fixed lists below under strict Suite B.
	 */
	private List<EcCurveClass> namedCurves;

	/**
	 * Set by parseExtensions only for TLS 1.2 and later and otherwise left null, which makes
	 * doHandshake skip taking a signature scheme from the key match.
	 */
	private List<SignatureScheme> signatureAlgorithms;

	/**
	 * Holds the client's TlsServerNameExtension when server names are enabled; it is echoed only
	 * after the key manager reports a server-name match.
	 */
	private TlsServerNameExtension applicationProtocols;

	private boolean sentApplicationProtocols;

	/**
	 * Holds the client's TlsMaxFragmentLengthExtension; new sessions store and echo it, resumed
	 * sessions reload it, and both apply its length to the connection.
	 */
	private TlsMaxFragmentLengthExtension serverNames;

	/**
	 * Fixed replacement curve lists for strict Suite B; parseExtensions's error messages tie id 24
	 * to secp384r1 and id 23 to secp256r1.
	 */
	private static final List<EcCurveClass> P384_CURVES = Arrays.asList(EcCurveClass.fromId(24));

	private static final List<EcCurveClass> P256_CURVES = Arrays.asList(EcCurveClass.fromId(23));

	private static final List<EcCurveClass> P256_P384_CURVES = Arrays.asList(EcCurveClass.fromId(23),
			EcCurveClass.fromId(24));

	public ServerHandshaker(ConnectionControl cc, ServerContext context, String peerHost, int peerPort, byte[] secureRenegoInfo) {
		super(cc, context, peerHost, peerPort, secureRenegoInfo, true);
		suiteBMode = this.context.getConfig().suiteBMode;
		suiteBEnforced = SuiteBUtil.isEnforced(suiteBMode);
	}

	@Override
	public void setClientAuthFlags(boolean wantClientAuth, boolean needClientAuth) {
		this.wantClientAuth = wantClientAuth;
		this.needClientAuth = needClientAuth;
	}

	@Override
	public void configureSession(List versions, List ciphersuites, boolean allowSessionCreation) {
		// Clears the previous handshake's negotiated state before the new protocol and suite lists
		// are installed.
		reset();

		enabledProtocols = new ArrayList<>(versions);
		enabledCipherSuites = new ArrayList<>(ciphersuites);
		sessionCreationAllowed = allowSessionCreation;

		// Only a ClientHello is accepted next; readHandshakeMessage rejects any other message
		// while this holds.
		expectedMessage = 1;

		if (initialHandshake) {
			active = true;
		} else {
			// renegotiation started by the server
			queueMessage(new FinishedMessage());
			helloRequestPending = true;
		}
	}

	@Override
	void reset() {
		super.reset();

		clientHello = null;
		clientVersion = 0;
		namedCurves = null;
		applicationProtocols = null;
		signatureAlgorithms = null;
		sentApplicationProtocols = false;
	}

	@Override
	public void handleWarning(int level, int type) {
		if (level == 1 && type == 41 && versionValue == ProtocolVersion.SSL_V3.getValue()) {
			// NO_CERTIFICATE for SSLv3, ignoring
			return;
		}
		// A warning 100 while a renegotiation request is outstanding only clears the pending flag
		// instead of going to the base handler.
		if (level == 1 && type == 100 && helloRequestPending) {
			helloRequestPending = false;
			return;
		}
		super.handleWarning(level, type);
	}

	private void sendServerHello(byte[] randomBytes) {
		connection.setProtocol(protocol);
		ServerHello hello = new ServerHello(versionValue, session.getId(), cipherSuite.getEncoded(), buildServerExtensions(), randomBytes);
		queueMessage(hello);
		// serverRandom is read back from the built hello so that the key exchange and the master
		// secret use exactly the bytes that were sent.
		serverRandom = hello.getRandom();
	}

	@Override
	public void processClientHello(ClientHello hello) {
		helloRequestPending = false;

		// A hello that arrives after the first handshake, when the connection refuses
		// renegotiation, is dropped, and the warning is sent only for versions above SSL 3.0.
		if (!initialHandshake && !connection.acceptsRenegotiation()) {
			if (versionValue > ProtocolVersion.SSL_V3.getValue()) {
				// no_renegotiation warning
				connection.sendAlert(1, 100);
			}
			return; // not accepting unexpected hello messages
		}

		clientHello = hello;

		clientVersion = hello.getVersion();
		// Versions are negotiated before checkRenegotiationInfo runs, because the
		// legacy-renegotiation branch below depends on versionValue.
		protocol = negotiateVersion(enabledProtocols, clientVersion);
		versionValue = protocol.getValue();
		checkRenegotiationInfo();
		if (!initialHandshake && !secureRenegotiation && JsseSecurityProperties.rejectsLegacyRenegotiation()) {
			if (versionValue == ProtocolVersion.SSL_V3.getValue()) {
				throw new CodedException("Legacy (Insecure) Renegotiation is not permitted", 40);
			} else {
				// no_renegotiation warning
				connection.sendAlert(1, 100);
				return;
			}
		}
		// Cleared only after every check passes, so checkRenegotiationInfo still sees whether this
		// hello starts the first handshake.
		initialHandshake = false;

		connection.execute(new Runnable() {

			@Override
			public void run() {
				doHandshake();
			}

		});
	}

	/**
	 * Sets secureRenegotiation or fails. A renegotiation_info extension is allowed on the first
	 * handshake or a secure renegotiation and must match clientVerifyData. A secure renegotiation
	 * without it fails. The SCSV counts only on the first handshake. Finally, if the properties
	 * demand it, a first handshake without either signal fails.
	 */
	private void checkRenegotiationInfo() {
		TlsRenegotiationInfoExtension reneg =
				(TlsRenegotiationInfoExtension) clientHello
				.getExtension(SessionAttribute.RENEGOTIATION_INFO.getId());
		if (reneg != null) {
			if (initialHandshake || secureRenegotiation) {
				secureRenegotiation = true;

				if (!Arrays.equals(reneg.getVerifyData(), clientVerifyData)) {
					throw new CodedException("Received renegotiation_info extension with incorrect value", 40);
				}

				if (Debug.packet)
					Debug.println("Received valid renegotiation_info extension from client");
			} else {
				throw new CodedException("Legacy renegotiation handshake failed due to client supplying unexpected renegotiation_info extension",
						40);
			}
		} else if (!initialHandshake && secureRenegotiation) {
			throw new CodedException("Secure renegotiation handshake failed due to client not supplying required renegotiation_info extension",
					40);
		}

		if (clientHello.hasRenegotiationScsv()) {
			if (initialHandshake) {
				if (Debug.packet)
					Debug.println("Received TLS_RENEGO_PROTECTION_REQUEST SCSV from client");
				secureRenegotiation = true;
			} else {
				throw new CodedException("Renegotiation handshake failed due to client supplying TLS_RENEGO_PROTECTION_REQUEST SCSV",
						40);
			}
		}

		if (initialHandshake && !secureRenegotiation && JsseSecurityProperties.requiresSecureRenegotiation()) {
			Debug.println("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV");
			throw new CodedException("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV", 40);
		}
	}

	/**
	 * Runs once per ClientHello through connection.execute. It tries resumption first and
	 * otherwise builds a new session from the shared suites and the key manager's choice. It ends
	 * with the server's flight queued and expectedMessage set for the client's next message.
	 */
	public void doHandshake() {
		List<CipherSuite2> suitesReceived = clientHello.getCipherSuites();
		byte[] id = clientHello.getSessionId();
		clientRandom = clientHello.getRandom();

		resumed = false;

		// First, check for the session.
		if (id != null && peerHost != null && peerPort != -1) {
			EngineSessionContext serverSessionCache = (EngineSessionContext) context.getSessionContext();
			SslSessionImpl resumedSession = (SslSessionImpl) serverSessionCache.getSession(id);
			// The id is compared again with the cached session's own id, and isResumable rejects a
			// different protocol, a suite no longer offered or enabled, or missing client
			// authentication when it is needed.
			if (resumedSession != null && Arrays.equals(resumedSession.getId(), id) && resumedSession.isValid()
					&& isResumable(resumedSession, protocol, needClientAuth, suitesReceived, enabledCipherSuites)) {
				// Resume the existing session; peerHost and peerPort stay unchanged.
				session = resumedSession;
				cipherSuite = session.getCipherSuite();
				resumed = true;

				loadSessionExtensions();

				if (Debug.isSession()) {
					Debug.println("***Existing session Session Id", session.getId(), true);
					Debug.println("Protocol: " + protocol.toString());
					Debug.println("Cipher Suite: " + cipherSuite.getName());
				}

				if (cipherSuite == null) {
					throw new CodedException("No shared ciphers for protocol", 47);
				}

				keyExchange = cipherSuite.getKeyExchange().getAlgorithm();

				sendServerHello(ServerHello.generateRandom(context.getSecureRandom()));

				// re-instate the keys for the existing session
				masterSecret = session.getMasterSecret();
				deriveKeys();

				if (serverNames != null) {
					connection.setMaxFragmentLength(serverNames.getMaxFragmentLength());
				}

				sendFinished();

				expectedMessage = 100;
				active = true;
				sendRecord(changeCipherSpec.encode(), false);
				return;
			}
		}

		// Refused here, after the resumption attempt, so a resumable session still succeeds when
		// session creation is switched off.
		if (!sessionCreationAllowed) {
			throw new CodedException(new SSLException(
					"Handshake cannot be completed, as new session cannot be started"),
					47);
		}

		// New session
		parseExtensions(clientHello);

		// No matching session was found. Create new one.

		byte[] randomBytes = ServerHello.generateRandom(context.getSecureRandom());

		// Collects every integer value from the negotiated version down to SSL 3.0's, so suites of
		// older protocols still count as usable.
		List<ProtocolVersion> supportedVersions = new ArrayList<>();
		for (int i = versionValue; i >= ProtocolVersion.SSL_V3.getValue(); i--) {
			supportedVersions.add(ProtocolVersion.fromValue(i));
		}
		List<CipherSuite2> negotiatedProtocolSuites = CipherSuite2.forProtocols(supportedVersions);

		List<CipherSuite2> enabledSuites = CipherSuite2.intersect(enabledCipherSuites, negotiatedProtocolSuites);

		// Either wanted or required client authentication is handed to the key manager as a need
		// for authentication.
		boolean needAuth = needClientAuth || wantClientAuth;

		List<CipherSuite2> shared = CipherSuite2.intersect(suitesReceived, enabledSuites);
		if (shared.isEmpty()) {
			throw new CodedException("No shared ciphers for protocol", 47);
		}

		String[] protocols;
		if (applicationProtocols == null) {
			protocols = null;
		} else {
			protocols = applicationProtocols.getServerNames();
		}

		// The key manager picks the suite, key, certificate chain, signature scheme and matched
		// server name together from the shared suites and the client's limits; null means nothing
		// fits.
		SelectingKeyManager.KeyMatch match =
				((SelectingKeyManager) context.getKeyManager()).chooseServerKey(
				shared, signatureAlgorithms, namedCurves, protocols, protocol, needAuth, suiteBMode, null);

		if (match != null) {
			cipherSuite = match.getCipherSuite();
			// The version may move to the one this suite is defined for, at or below the
			// negotiated value.
			protocol = CipherSuite2.protocolFor(cipherSuite, versionValue);
			versionValue = protocol.getValue();

			keyExchange = cipherSuite.getKeyExchange().getAlgorithm();

			suiteBActive = SuiteBUtil.isSuiteB(suiteBMode, cipherSuite);

			if (!cipherSuite.isAnonymous()) {
				dhKeyExchange = cipherSuite.getKeyExchange().isDh();
				ecKeyExchange = cipherSuite.getKeyExchange().isEc();

				privateKey = match.getPrivateKey();
				publicKey = match.getPublicKey();
				certificateChain = match.getCertificateChain();

				// DH suites take p and g from the certificate's DH public key, and EC suites take
				// the curve from the public key; processClientKeyExchange uses these for static
				// key agreement.
				if (dhKeyExchange) {
					DHParameterSpec params = ((DHPublicKey) publicKey).getParams();
					dhModulus = params.getP();
					dhGenerator = params.getG();
				} else if (ecKeyExchange) {
					namedCurve = EcCurveClass.fromKey(publicKey);
					if (Debug.isSession()) {
						Debug.println("Named Curve = " + namedCurve.getName());
					}
				}

				if (protocol.compareTo(ProtocolVersion.TLS_V1_2) >= 0 && signatureAlgorithms != null) {
					signatureScheme = match.getSignatureScheme();
				}
			}

			byte[] sidBytes = (byte[]) randomBytes.clone();
			session = SslSessionImpl.create(versionValue, cipherSuite, sidBytes, peerHost, peerPort);
			if (suiteBActive) {
				if (cipherSuite.isSuiteB128()) {
					session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128);
				} else if (cipherSuite.isSuiteB192()) {
					session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192);
				} else if (cipherSuite.isSuiteB128Transitional()) {
					session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
				} else if (cipherSuite.isSuiteB192Transitional()) {
					session.setSuiteBStatus(SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
				}
			} else {
				session.setSuiteBStatus(SuiteBMode.ConnectionStatus.NOT_SUITEB);
			}

			// The server-name extension is echoed and saved in the session only when the key match
			// reports a server name.
			if (match.getServerName() != null) {
				session.setAttribute(SessionAttribute.SERVER_NAME, applicationProtocols);
				sentApplicationProtocols = true;
			}
			// The ServerHello must be queued before the certificate and key exchange, and
			// sendServerKeyExchange needs the serverRandom that it sets.
			sendServerHello(randomBytes);

			if (emptyExtension != null) {
				session.setAttribute(SessionAttribute.EMPTY_EXTENSION, emptyExtension);
			}
			if (serverNames != null) {
				session.setAttribute(SessionAttribute.MAX_FRAGMENT_LENGTH, serverNames);
				connection.setMaxFragmentLength(serverNames.getMaxFragmentLength());
			}

			if (!cipherSuite.isAnonymous()) {
				sendServerCertificate();
			}
			// ServerKeyExchange.isRequired decides from the suite and the chosen public key
			// whether ephemeral parameters must be sent.
			if (ServerKeyExchange.isRequired(cipherSuite, publicKey)) {
				sendServerKeyExchange();
			}
			active = true;
			// needsClientAuth may throw, and it decides whether the next expected message is the
			// client certificate or the client key exchange.
			if (needsClientAuth()) {
				sendCertificateRequest();
				expectedMessage = 11;
			} else {
				expectedMessage = 16;
			}

			queueMessage(new ServerHelloDone());

		} else {
			throw new CodedException("No shared ciphers for protocol", 47);
		}
	}

	private void loadSessionExtensions() {
		// Restores the empty and max-fragment-length extensions saved when the session was
		// created, so a resumed handshake applies the same settings.
		emptyExtension =
				(TlsEmptyExtension) session
				.getAttribute(SessionAttribute.EMPTY_EXTENSION);
		serverNames =
				(TlsMaxFragmentLengthExtension) session
				.getAttribute(SessionAttribute.MAX_FRAGMENT_LENGTH);
	}

	/**
	 * Reads the client's curves, empty extension, max-fragment-length, signature algorithms and
	 * server name into fields. Under strict Suite B it narrows curves and schemes to the level.
	 * For example, LEVEL_192 with client curves 23, 24 and 25 gives P384_CURVES, while LEVEL_192
	 * without 24 throws.
	 */
	private void parseExtensions(ClientHello h) {
		SuiteBMode.SecurityLevel level =
				suiteBMode.getSecurityLevel();
		boolean strict =
				suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT;

		EllipticCurvesExtension curvesExt =
				(EllipticCurvesExtension) h.getExtension(SessionAttribute.ELLIPTIC_CURVES.getId());
		if (curvesExt != null) {
			namedCurves = curvesExt.getCurves();
			if (suiteBEnforced && strict) {
				EcCurveClass p384 = EcCurveClass.fromId(24);
				EcCurveClass p256 = EcCurveClass.fromId(23);
				if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
					if (namedCurves.contains(p384)) {
						namedCurves = P384_CURVES;
					} else {
						throw new CodedException("Required curve secp384r1 not supported by the client", 40);
					}
				} else if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
					if (namedCurves.contains(p256)) {
						namedCurves = P256_CURVES;
					} else {
						throw new CodedException("Required curve secp256r1 not supported by the client", 40);
					}
				} else {
					// At other levels the client's list is filtered in place to P-256 and P-384
					// and must keep at least one.
					namedCurves.retainAll(P256_P384_CURVES);
					if (namedCurves.isEmpty()) {
						throw new CodedException("Required curves secp384r1 and secp256r1 not supported by the client", 40);
					}
				}
			}
		} else {
			// With no curves extension, strict Suite B falls back to its fixed list for the level,
			// and every other case uses the default curves.
			if (suiteBEnforced && strict) {
				if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
					namedCurves = P384_CURVES;
				} else if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
					namedCurves = P256_CURVES;
				} else {
					namedCurves = P256_P384_CURVES;
				}
			} else {
				namedCurves = EcCurveClass.DEFAULT_CURVES;
			}
		}
		if (JsseSecurityProperties.isEmptyExtensionEnabled()) {
			emptyExtension =
					(TlsEmptyExtension) h
					.getExtension(SessionAttribute.EMPTY_EXTENSION.getId());
		}
		serverNames =
				(TlsMaxFragmentLengthExtension) h
				.getExtension(SessionAttribute.MAX_FRAGMENT_LENGTH.getId());
		// Signature algorithms are parsed only for TLS 1.2 and later; below that
		// signatureAlgorithms stays null.
		if (protocol.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
			List<SignatureScheme> clientSigAlgs = null;
			TlsSignatureAlgorithmsExtension sigsExt =
					(TlsSignatureAlgorithmsExtension) h.getExtension(SessionAttribute.SIGNATURE_ALGORITHMS.getId());
			if (sigsExt != null) {
				clientSigAlgs = Arrays.asList(sigsExt.getSchemes());
			}
			if (suiteBEnforced && clientSigAlgs != null && strict) {
				// LEVEL_128 requires ECDSA_SHA256 and adds ECDSA_SHA384 when offered; LEVEL_192
				// requires ECDSA_SHA384 alone.
				if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
					if (clientSigAlgs.contains(SignatureScheme.ECDSA_SHA256)) {
						signatureAlgorithms = new ArrayList<>();
						signatureAlgorithms.add(SignatureScheme.ECDSA_SHA256);
						if (clientSigAlgs.contains(SignatureScheme.ECDSA_SHA384)) {
							signatureAlgorithms.add(SignatureScheme.ECDSA_SHA384);
						}
					} else {
						throw new CodedException("Required SignatureHashAlgorithm ECDSA_SHA256 not available", 40);
					}
				} else if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
					if (clientSigAlgs.contains(SignatureScheme.ECDSA_SHA384)) {
						signatureAlgorithms = Arrays.asList(SignatureScheme.ECDSA_SHA384);
					} else {
						throw new CodedException("Required SignatureHashAlgorithm ECDSA_SHA384 not available", 40);
					}
				} else {
					signatureAlgorithms = new ArrayList<>();
					if (clientSigAlgs.contains(SignatureScheme.ECDSA_SHA256)) {
						signatureAlgorithms.add(
								SignatureScheme.ECDSA_SHA256);
					}
					if (clientSigAlgs.contains(SignatureScheme.ECDSA_SHA384)) {
						signatureAlgorithms.add(
								SignatureScheme.ECDSA_SHA384);
					}
					if (signatureAlgorithms.isEmpty()) {
						throw new CodedException("Required SignatureHashAlgorithm ECDSA_SHA256 or ECDSA_SHA384 not available", 40);
					}
				}
			} else if (clientSigAlgs != null) {
				signatureAlgorithms = clientSigAlgs;
			} else {
				// Without a client list, all schemes in SignatureScheme.SUPPORTED are allowed.
				signatureAlgorithms = Arrays.asList(SignatureScheme.SUPPORTED);
			}
		}
		if (JsseSecurityProperties.isServerNameEnabled()) {
			applicationProtocols = (TlsServerNameExtension) h
					.getExtension(SessionAttribute.SERVER_NAME.getId());
		}
	}

	private List<ExtensionValue> buildServerExtensions() {

		List<ExtensionValue> extensions = new ArrayList<>();

		// A resumed session's ServerHello carries only the renegotiation extension; the others are
		// echoed only for new sessions.
		if (!resumed) {
			ExtensionValue scsv =
					clientHello.getExtension(SessionAttribute.ECHOED_EXTENSION.getId());
			// The client's echoed extension is returned only when the chosen suite says it echoes
			// that extension.
			if (cipherSuite.echoesExtension() && scsv != null) {
				extensions.add(scsv);
			}
			if (emptyExtension != null) {
				extensions.add(emptyExtension);
			}
			if (sentApplicationProtocols) {
				extensions.add(applicationProtocols);
			}
			if (serverNames != null) {
				extensions.add(serverNames);
			}
		}
		if (secureRenegotiation) {
			// The renegotiation_info value is the client verify data followed by the server verify
			// data, so its length is the sum of both lengths.
			byte[] saved = new byte[clientVerifyData.length + serverVerifyData.length];
			System.arraycopy(clientVerifyData, 0, saved, 0, clientVerifyData.length);
			System.arraycopy(serverVerifyData, 0, saved, clientVerifyData.length, serverVerifyData.length);

			TlsRenegotiationInfoExtension renegoInfo = new TlsRenegotiationInfoExtension(saved);

			extensions.add(renegoInfo);
		}
		return extensions;
	}


	/**
	 * Returns true when authentication is wanted or needed and the context has trust anchors, or
	 * when a property allows it without them. An anonymous suite throws. Missing anchors throw
	 * only when authentication is needed; when it is only wanted, the request is skipped and the
	 * method returns false.
	 */
	private boolean needsClientAuth() {

		if (needClientAuth || wantClientAuth) {
			if (cipherSuite.isAnonymous()) {
				throw new CodedException("Client authentication requested for anonymous cipher suite", 40);
			} else {
				if (!context.lacksTrustAnchors()) {
					return true;
				} else {
					if (JsseSecurityProperties.allowsClientAuthWithoutTrustAnchors()) {
						return true;
					}

					if (needClientAuth) {
						throw new CodedException("Client authentication required but no trust anchors supplied", 47);
					}
				}
			}
		}
		return false;
	}

	private void sendCertificateRequest() {

		X509Certificate[] authorities = context.getAcceptedIssuers();
		byte[] types = ClientCertificateTypes.DEFAULT;

		SignatureScheme[] schemes = null;
		// Signature schemes are listed in the request only for TLS 1.2 and later; below that the
		// message gets null.
		if (versionValue >= ProtocolVersion.TLS_V1_2.getValue()) {
			schemes = SignatureScheme.SUPPORTED;
		}

		queueMessage(new CertificateRequestMessage(types, authorities, schemes));
	}

	void verifyClientSignature() {

		if (certificateVerify != null) {
			try {
				// Uses the handshake hash and masterSecret, so it must run after
				// processClientKeyExchange; with no CertificateVerify message nothing is checked.
				if (!certificateVerify.verify(peerPublicKey, provider, handshakeHash, masterSecret)) {
					throw new CodedException("Client signature is not valid", 42);
				}
			} catch (GeneralSecurityException e) {
				throw new CodedException("Error during client signature verify ", e,
						42);
			}
		}
	}

	@Override
	void onServerHello(ServerHello h) {
		rejectMessage(h.getType());
	}

	@Override
	void onCertificateRequest(CertificateRequestMessage msg) {
		rejectMessage(msg.getType());
	}

	/**
	 * Sends nothing itself; a pending message or pending alternate message at this point goes to
	 * rejectMessage.
	 */
	@Override
	void sendChangeCipherSpec() {
		if (pendingMessage != null) {
			rejectMessage(pendingMessage.getType());
		}
		else if (pendingAlternateMessage != null) {
			rejectMessage(pendingAlternateMessage.getType());
		}
	}

	private void sendServerKeyExchange() {
		try {
			SecureRandom random = context.getSecureRandom();
			// The context's SecureRandom is seeded before the ephemeral key is generated.
			seedRandom(random);
			ServerKeyExchange msg;
			if (keyExchange == KeyExchangeType.Algorithm.DH) {
				msg =
						new DhPublicKeyInfo(random, clientRandom, cipherSuite, serverRandom, privateKey, signatureScheme, provider, protocol, context.getKeyExchangeOptions());
				serverDhKey = ((DhPublicKeyInfo) msg).getServerKey();
			} else if (keyExchange == KeyExchangeType.Algorithm.ECDH) {
				namedCurve = chooseNamedCurve();

				msg =
						new EcPublicKeyInfo(namedCurve, random, clientRandom, serverRandom, privateKey, signatureScheme, provider, protocol, context.getKeyExchangeOptions());
				serverEcKey = ((EcPublicKeyInfo) msg).getServerKey();
			} else {
				throw new CodedException("Unknown/unsupported key exchange algorithm", 40);
			}
			queueMessage(msg);
			// After queueing, privateKey becomes the message's ephemeral key;
			// processClientKeyExchange uses that value.
			privateKey = msg.getPrivateKey();
		} catch (GeneralSecurityException e) {
			throw new CodedException("Error while creating server key for exchange.", e,
					40);
		}
	}

	private void sendServerCertificate() {
		if (certificateChain == null || certificateChain.length == 0) {
			throw new CodedException("No server certificate setup", 47);
		}
		queueMessage(new CertificateMessage(certificateChain));
		// The chain is stored in the session as its local certificates.
		session.setLocalCertificates(certificateChain);
	}

	@Override
	void onServerHelloDone(FinishedMessage msg) {
		rejectMessage(msg.getType());
	}

	/**
	 * Turns the client's key exchange into the master secret. RSA decrypts the pre-master with
	 * clientVersion. DH and ECDH with a non-empty message agree with the ephemeral server key when
	 * there is one, otherwise with the static key. An empty message takes the client's key from
	 * peerPublicKey. deriveKeys then builds the key blocks.
	 */
	void processClientKeyExchange() {

		if (clientKeyExchange != null) {
			if (keyExchange == KeyExchangeType.Algorithm.RSA) {
				RsaPreMasterSecret rsaSecret = (RsaPreMasterSecret) clientKeyExchange;
				rsaSecret.decryptPreMaster(
						privateKey, context.getSecureRandom(), clientVersion);
				preMasterSecret = rsaSecret.getPreMasterSecret();
			} else if (keyExchange == KeyExchangeType.Algorithm.DH) {
				if (clientKeyExchange.getLength() != 0) {
					ClientKeyExchangeDh clientDh =
							(ClientKeyExchangeDh) clientKeyExchange;
					if (serverDhKey != null) {
						preMasterSecret = clientDh.computeSecret(serverDhKey);
					} else {
						preMasterSecret = clientDh.computeSecret(dhGenerator, dhModulus,
								(DHPrivateKey) privateKey);
					}
				} else {
					if (peerPublicKey == null) {
						throw new CodedException("Client public key not received when expected", 40);
					}

					preMasterSecret =
							DhKeyExchange.computeSecret((DHPrivateKey) privateKey,
									(DHPublicKey) peerPublicKey, provider);
				}

				// SecretUtil.normalize is applied only to DH secrets, not to RSA or ECDH ones.
				preMasterSecret =
						com.rsa.jsse.engine.util.SecretUtil.normalize(preMasterSecret);
			} else if (keyExchange == KeyExchangeType.Algorithm.ECDH) {
				if (clientKeyExchange.getLength() != 0) {
					if (serverEcKey != null) {
						preMasterSecret =
								((EcdhKeyExchange) clientKeyExchange)
								.computeSecret(serverEcKey, namedCurve);
					} else {
						preMasterSecret =
								((EcdhKeyExchange) clientKeyExchange)
								.computeSecret(privateKey, namedCurve);
					}
				} else {
					if (peerPublicKey == null) {
						throw new CodedException("Client public key not received when expected", 40);
					}

					preMasterSecret =
							EcSecretAgreement.computeSecret(peerPublicKey, privateKey, provider);
				}
			}

			String tlsDigest = null;
			// The suite's PRF digest is passed only when hasSuitePrf is true; otherwise null goes
			// to MasterSecretDeriver.
			if (hasSuitePrf()) {
				tlsDigest = cipherSuite.getPrfDigest();
			}

			masterSecret =
					MasterSecretDeriver.derive(preMasterSecret, clientRandom, serverRandom, provider, versionValue, tlsDigest);
			session.setMasterSecret(masterSecret);
			// The pre-master secret is zeroed as soon as the master secret exists and has been
			// stored in the session.
			Arrays.fill(preMasterSecret, (byte) 0);

			deriveKeys();
		}
	}

	private static boolean isResumable(SslSessionImpl resumed,
			ProtocolVersion protocol, boolean needAuth,
			List<CipherSuite2> suitesReceived, List<CipherSuite2> suitesEnabled) {

		if (!protocol.equals(resumed.getProtocol())) {
			return false;
		}

		// getPeerPrincipal throws SSLPeerUnverifiedException when the session has no authenticated
		// peer, and that case blocks resumption.
		if (needAuth) {
			try {
				resumed.getPeerPrincipal();
			} catch (SSLPeerUnverifiedException e) {
				// No authentication established for session
				return false;
			}
		}
		if (!suitesReceived.contains(resumed.getCipherSuite()) || !suitesEnabled.contains(resumed.getCipherSuite())) {
			return false;
		}
		// A session created with the empty extension is not resumed once that extension is
		// switched off.
		if (resumed.getAttribute(SessionAttribute.EMPTY_EXTENSION) != null && !JsseSecurityProperties.isEmptyExtensionEnabled()) {
			return false;
		}
		return true;
	}

	/**
	 * Walks the enabled protocol versions from the end and returns the first
	 * one that is not above the client's version.
	 */
	private static ProtocolVersion negotiateVersion(List<ProtocolVersion> supportedVersions, int clientVersionValue) {
		// Assumes the list rises from oldest to newest. For enabled versions [TLS1.0, TLS1.1,
		// TLS1.2] and a client at TLS1.1, index 2 is too high and index 1 is returned. A client
		// below every entry throws, and an empty list throws IndexOutOfBoundsException from
		// get(-1).
		int index = supportedVersions.size() - 1;
		while (clientVersionValue < supportedVersions.get(index).getValue()) {
			index--;
			if (index < 0) {
				ProtocolVersion v = ProtocolVersion.fromValue(clientVersionValue);
				throw new CodedException("Server cannot negotiate down to client protocol: "
						+ (v != null ? v.toString() : "" + clientVersionValue), 40);
			}
		}
		return supportedVersions.get(index);
	}

	/**
	 * Without Suite B enforcement, the suite's own curve wins when the client listed it, otherwise
	 * the client's first curve. Under enforcement, an active Suite B suite fixes P-256 or P-384,
	 * and otherwise the first listed curve is used.
	 */
	private EcCurveClass chooseNamedCurve() {
		EcCurveClass result;
		if (!suiteBEnforced) {
			if (cipherSuite.usesP256() && namedCurves.contains(EcCurveClass.SECP256R1)) {
				result = EcCurveClass.SECP256R1;
			} else if (cipherSuite.usesP384() && namedCurves.contains(EcCurveClass.SECP384R1)) {
				result = EcCurveClass.SECP384R1;
			} else {
				result = namedCurves.get(0);
			}
		} else {
			if (suiteBActive) {
				if (cipherSuite.usesP256()) {
					result = EcCurveClass.SECP256R1;
				} else {
					result = EcCurveClass.SECP384R1;
				}
			} else {
				result = namedCurves.get(0);
			}
		}
		if (Debug.isSession()) {
			Debug.println("Named Curve = " + result.getName());
		}
		return result;
	}

	@Override
	void completeKeyExchange() {
		// The steps run in this order because signature checking needs masterSecret and
		// initCiphers needs the derived key blocks.
		connection.execute(
				new Runnable() {

			@Override
			public void run() {
				processClientKeyExchange();
				verifyClientSignature();
				initCipherState();
			}

		});
	}

	void initCipherState() {
		// The last argument tells the record layer whether the empty extension was negotiated.
		connection.initCiphers(cipherSuite, clientKeyBlock, serverKeyBlock, keyMaterial, emptyExtension != null);
	}

	/**
	 * Reads a ClientHello from the buffer and processes it.
	 */
	@Override
	public void readHandshakeMessage(ByteBuffer msgData) {
		if (Debug.isPacket())
			dumpPacket(msgData);

		// reject anything other than an expected ClientHello
		if (1 != expectedMessage || msgData.get(msgData.position() + 2) != 1) {
			rejectMessage(msgData.get(msgData.position() + 2));
		}

		// The start offset is taken before parse advances the buffer, so hashMessage can hash the
		// bytes that were just parsed.
		int start = msgData.position() + 2;
		ClientHello msg = new ClientHello();
		msg.parse(msgData);
		hashMessage(msgData, start);

		processClientHello(msg);
	}
}

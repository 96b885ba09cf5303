/*
 * Collects the settings for an SSL endpoint (provider, FIPS 140 and Suite B modes, key and trust
 * stores, client authentication, fragment size, path validation) and turns them into a JSSE
 * context that is built on first use, from which client and server socket factories are obtained.
 * Every public constructor delegates to the private one, which takes the JCE provider and modes
 * from a JsseProvider and, when the library reports FIPS 140 compliance, creates a FIPS context
 * that is passed to the key store builder. Building the context combines the key store, a trust
 * manager and the secure random. When the SSLParams carry a truster, Cert-J CRLs and OCSP
 * responders are translated into PKIX and OCSP parameters for the trust manager. setParams must be
 * called before the context is first built. An external session cache is attached to the server
 * session context once the cache, its id and a context all exist.
 */
package com.rsa.sslj.asn1;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.Service;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.certj.provider.revocation.ocsp.OCSPResponderInternal;
import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.CryptoJ;
import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.KeyManagerFactoryWrapper;
import com.rsa.jsse.SSLContextWrapper;
import com.rsa.jsse.SSLJVersion;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.TrustManagerFactoryWrapper;
import com.rsa.ssl.CertJIntegrator;
import com.rsa.ssl.CertPathValidationAlgorithm;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSessionCache;
import com.rsa.ssl.external.IntegratedCertJVerifier;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the SSL configuration and builds the JSSE context and socket
 * factories from it.
 */
public final class SSLConfiguration {
	/**
	 * Maps each listed enforcement level to the constant of the same name; a level that was never
	 * put here makes get return null, and that null is passed to the com.rsa.jsse.SuiteBMode
	 * constructor.
	 */
	private static final Map<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel> enforcementLevelMap =
			buildEnforcementMap();

	/**
	 * Same translation for security levels; five levels are mapped.
	 */
	private static final Map<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel> securityLevelMap =
			buildSecurityMap();

	/**
	 * The configurator for the JSSE layer
	 */
	public JsseProvider jsseConfig;

	/**
	 * The JCE provider to use for crypto
	 */
	public JsafeJCE jceProvider;

	/**
	 * The FIPS 140 mode.
	 */
	public FIPS140Mode fips140Mode;

	/**
	 * Stays null unless SSLJVersion reports FIPS 140 compliance at construction, and is handed to
	 * KeyStoreBuilder either way.
	 */
	private FIPS140Context fipsContext;

	/**
	 * The level of Suite B compliance to enable for the JSSE layer
	 */
	public com.rsa.jsse.SuiteBMode suiteBMode;

	/**
	 * The JSSE context, created lazily and discarded by {@link #resetContext()}
	 */
	private SSLContextWrapper jsseContext;

	/**
	 * Field initializers run before the constructor body, so this object receives the
	 * configuration while jsseConfig, jceProvider and the other constructor-set fields are still
	 * null; the same holds for sessionHandler.
	 */
	public ProtocolVersions serviceLocator = new ProtocolVersions(this);

	/**
	 * Supplies the key store used for the key managers
	 */
	public KeyStoreBuilder handshakeConfig;

	/**
	 * The keystore that will be used to verify certificates sent by the peer
	 */
	public InMemoryTrustStore trustAnchors;

	public ProtocolSettings protocolSettings;

	public CipherSuiteSelector sessionHandler = new CipherSuiteSelector(this);

	/**
	 * Client authentication configuration data
	 */
	public ClientAuthSetting clientAuth = new ClientAuthSetting();

	/**
	 * The maximum fragment size, in bytes
	 */
	public int maxFragmentSize = 16384;

	/**
	 * The path validation algorithm used to validate certificates in
	 * certificate paths
	 */
	public CertPathValidationAlgorithm pathValidation =
			CertPathValidationAlgorithm.PKIX;

	public PKCS11SessionCache environment = new PKCS11SessionCache();

	public SocketFactoryConfigurer socketFactories = new SocketFactoryConfigurer();

	/**
	 * Read by initContext and by both socket factory getters, so it must be set through setParams
	 * before either is used.
	 */
	SSLParams params;

	/**
	 * True after getSocketFactory and false after getServerSocketFactory, so it records which of
	 * the two ran last.
	 */
	boolean usingClientSockets;

	/**
	 * The id and sessionCache only take effect together; see pushSessionCache.
	 */
	private byte[] sessionId;

	private SSLSessionCache sessionCache;

	/**
	 * Creates a default configuration.
	 */
	public SSLConfiguration() {
		this(new JsseProvider());
	}

    /**
     * Creates a configuration for a given FIPS140 operating mode.
     *
     * @param fipsMode The requested FIPS140 operating mode
     */
	public SSLConfiguration(FIPS140Mode fipsMode) {
		// The caller's mode is converted through its int value with FIPS140Mode.lookup before the
		// provider is created.
		this(new JsseProvider(FIPS140Mode.lookup(fipsMode
				.getValue())));
	}

    /**
     * Creates a configuration for a given Suite B mode of operation.
     *
     * @param smode The requested Suite B operating mode
     */
	public SSLConfiguration(SuiteBMode smode) {
		// Both Suite B levels pass through the static maps before the provider's Suite B mode is
		// constructed.
		this(new JsseProvider(
				new com.rsa.jsse.SuiteBMode(securityLevelMap.get(smode
						.getSecurityLevel()), enforcementLevelMap.get(smode
						.getEnforcementLevel()))));
	}

    /**
     * Creates a configuration for a given FIPS140 operating mode and Suite B mode.
     *
     * @param fipsMode The requested FIPS140 operating mode
     * @param smode    The requested Suite B operating mode
     */
	public SSLConfiguration(FIPS140Mode fipsMode,
							SuiteBMode smode) {
		this(
				new JsseProvider(FIPS140Mode
						.lookup(fipsMode.getValue()),
						new com.rsa.jsse.SuiteBMode(securityLevelMap.get(smode
								.getSecurityLevel()), enforcementLevelMap
								.get(smode.getEnforcementLevel()))));
	}

    /**
     * Creates a configuration for a given FIPS140 operating mode and role.
     *
     * @param fipsMode  The requested FIPS140 operating mode
     * @param fipsRole  The request FIPS140 role
     */
	public SSLConfiguration(FIPS140Mode fipsMode,
							FIPS140Role fipsRole) {
		this(
				new JsseProvider(FIPS140Mode
						.lookup(fipsMode.getValue()), com.rsa.jsse.FIPS140Role
						.lookup(fipsRole.getValue())));
	}

    /**
     * Creates a configuration for a given FIPS140 operating mode, role and Suite B mode.
     *
     * @param fipsMode  The requested FIPS140 operating mode
     * @param fipsRole  The request FIPS140 role
     * @param smode     The requested Suite B operating mode
     */
	public SSLConfiguration(FIPS140Mode fipsMode,
							FIPS140Role fipsRole, SuiteBMode smode) {
		this(
				new JsseProvider(FIPS140Mode
						.lookup(fipsMode.getValue()), com.rsa.jsse.FIPS140Role
						.lookup(fipsRole.getValue()),
						new com.rsa.jsse.SuiteBMode(securityLevelMap.get(smode
								.getSecurityLevel()), enforcementLevelMap
								.get(smode.getEnforcementLevel()))));
	}

	/**
	 * Creates a configuration from the given JSSE configuration.
	 *
	 * @param config
	 *                        The JSSE layer configuration
	 */
	private SSLConfiguration(JsseProvider config) {
		// Checked once per configuration; it decides whether a FIPS 140 context is created below.
		boolean sslJVerComplaint = SSLJVersion.isFIPS140Compliant();

		jsseConfig = config;
		suiteBMode = config.getSuiteBMode();

		fips140Mode = config.getFips140Mode();

		// The mode and role are read as ints because the FIPS context setters take int values.
		int jsseFipsMode = fips140Mode.getValue();
		int jsseRoleMode = config.getFips140Role().getValue();

		jceProvider = config.getProvider();

		if (sslJVerComplaint) {
			try {
				// A JSAFE_InvalidUseException here is turned into an AssertionError rather than
				// reported as a checked error to the caller.
				fipsContext = CryptoJ.getFIPS140Context().setMode(jsseFipsMode)
						.setRole(jsseRoleMode);
			} catch (JSAFE_InvalidUseException e) {
				throw new AssertionError("Implementation Error: JSAFE API FIPS 140 context");
			}
		}

		// protocolSettings must exist before KeyStoreBuilder is created, because the builder
		// receives it.
		protocolSettings = new ProtocolSettings();
		handshakeConfig = new KeyStoreBuilder(this, jceProvider, fipsContext, protocolSettings);

		trustAnchors = new InMemoryTrustStore(this);
	}

	/**
	 * This does not discard an already built context, so trust settings read from the earlier
	 * params stay in effect until resetContext is called; socket factories obtained afterwards
	 * still see the new params.
	 */
	public void setParams(SSLParams params) {
		this.params = params;
	}

	/**
	 * Synchronized so concurrent callers share one built context; if building fails the field is
	 * left null and the next call tries again.
	 */
	public synchronized SSLContextWrapper getSSLContextWrapper() {
		if (jsseContext == null) {
			initContext();
		}
		return jsseContext;
	}

	/**
	 * The next getSSLContextWrapper call rebuilds the context from the current key store, trust
	 * anchors and params.
	 */
	void resetContext() {
		jsseContext = null;
	}

	private void initContext() {
		try {
			// A NoSuchAlgorithmException here escapes as an AssertionError outside the catch
			// below, so it does not go through the reset-and-wrap path.
			jsseContext = SSLContextWrapper.getInstance(jsseConfig);
		} catch (NoSuchAlgorithmException e) {
			// would indicate an implementation defect in SSLJ or JSSE
			throw new AssertionError(
					"Implementation Error: SSLJ / JSSE inconsistent protocol versions");
		}

		try {
			KeyManagerFactoryWrapper km = KeyManagerFactoryWrapper
					.getInstance(jsseConfig);
			// The key store is unlocked with the builder's fixed default password.
			km.init(handshakeConfig.getKeyStore(), KeyStoreBuilder.DEFAULT_PASSWORD);
			TrustManagerFactoryWrapper tm = TrustManagerFactoryWrapper
					.getInstance(pathValidation
							.toString(), jsseConfig);

			// Without a truster the trust manager uses only the trust anchors' key store; with
			// one, revocation data taken from Cert-J decides the parameters, and both builders
			// cast the truster to IntegratedCertJVerifier.
			if (params.getTruster() != null) {
				PKIXBuilderParameters pkixParams = buildPkixParams();
				OCSPParameters ocspParams = buildOcspParams();

				// When neither CRLs nor OCSP responders are found, the build fails, and the outer
				// catch wraps the failure in a RuntimeException.
				if (pkixParams == null && ocspParams == null) {
					throw new Exception(
							"The Truster must use OCSP or CRLs");
				}

				// OCSP takes precedence; CRL-based parameters are combined with it when present,
				// otherwise new PKIX parameters over the trust anchors, with no target
				// constraints, are created to carry the OCSP settings.
				if (ocspParams != null) {
					if (pkixParams == null) {
						pkixParams = new PKIXBuilderParameters(trustAnchors.getKeyStore(), null);
					}

					CertPathWithOCSPParameters certPathWithOCSPParameters = new CertPathWithOCSPParameters(pkixParams, ocspParams);
					tm.init(new CertPathTrustManagerParameters(certPathWithOCSPParameters));
				} else if (pkixParams != null) {
					// Reached only when CRLs were found and no OCSP responders were.
					tm.init(new CertPathTrustManagerParameters(pkixParams));
				}

			} else {
				tm.init(trustAnchors.getKeyStore());
			}

			jsseContext.init(km.getKeyManagers(), tm.getTrustManagers(),
					protocolSettings.getSecureRandom(), environment.getParameters());
			// Runs last so that a cache given earlier through setSessionIdAndCache is attached to
			// this new context.
			pushSessionCache();
		} catch (Exception e) {
			// Clearing the partly initialized context lets the next getSSLContextWrapper call
			// retry; every failure in this block, including the checks above, reaches the caller
			// as a RuntimeException.
			jsseContext = null;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Throws unless Cert-J reports the PKIX cert path provider as registered. Returns null when
	 * the Cert-J database holds no CRL; otherwise it collects every CRL and enables revocation
	 * checking. For example, a database with two CRLs yields one Collection CertStore holding
	 * both.
	 */
	private PKIXBuilderParameters buildPkixParams() throws Exception {
		CertJIntegrator certj = ((IntegratedCertJVerifier)params.getTruster()).getCertJIntegrator();
		if (!certj.getCertJObject().isProviderRegistered(new PKIXCertPath("PKIX Cert Path"), 3)) {
			throw new RuntimeException("Only PKIX based cert path validation supported");
		}

		Collection<java.security.cert.X509CRL> x509crls = new ArrayList<java.security.cert.X509CRL>();
		DatabaseService gwds = certj.getDatabaseService();
		X509CRL crl = (X509CRL)gwds.firstCRL();
		if (crl == null) {
			return null;
		}
		x509crls.add(toJavaCrl(crl));
		// The enumeration stops at the first null returned by nextCRL.
		boolean endEnum = false;
		while (!endEnum) {
			crl = (X509CRL)gwds.nextCRL();
			if (crl == null) {
				endEnum = true;
			} else {
				x509crls.add(toJavaCrl(crl));
			}
		}

		PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(
				trustAnchors.getKeyStore(), null);
		pkixParams.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(x509crls)));
		pkixParams.setRevocationEnabled(true);
		return pkixParams;
	}

	/**
	 * Returns null when no responders are found. Otherwise each responder is checked and expands
	 * into one config per destination URL, so two responders with two URLs and one URL give three
	 * configs.
	 */
	private OCSPParameters buildOcspParams() throws Exception {
		OCSPResponderInternal[] responders = findOcspResponders();
		if (responders == null) {
			return null;
		}

		List<OCSPResponderConfig> list = new ArrayList<OCSPResponderConfig>();

		for (int i = 0; i < responders.length; i++) {
			// Each responder is checked before any config is built from it, so one unsupported
			// responder makes the whole build throw.
			checkResponderSupported(responders[i]);
			int destCnt = responders[i].getDestList().length;
			for (int ii = 0; ii < destCnt; ii++) {
				list.add(buildResponderConfig(responders[i], ii));
			}
		}
		return new OCSPWithRespondersParameters(list);
	}

	// Reads the configured OCSP responders from the Cert-J revocation provider by reflection
	private OCSPResponderInternal[] findOcspResponders() throws Exception {
		// Any failure during the lookup, including a truster of another type, yields null, which
		// buildOcspParams treats as having no OCSP.
		try {
			IntegratedCertJVerifier certJVerifier = (IntegratedCertJVerifier)params.getTruster();
			CertJIntegrator certj = certJVerifier.getCertJIntegrator();
			Service svc = certj.getCertJObject().bindServices(2);
			// getProviderAt is called reflectively on the bound service, and the provider at index
			// 0 is taken.
			Method m = Service.class.getDeclaredMethod("getProviderAt", int.class);
			m.setAccessible(true);
			Object provider = m.invoke(svc, 0);
			Field fields[] = provider.getClass().getDeclaredFields();
			boolean notFound = true;
			Object ocsp = null;
			// Scans only the provider class's own declared fields and stops at the first non-null
			// value whose class has the OCSP class name; if no field matches, null is returned.
			for (int i = 0; i < fields.length; i++) {
				fields[i].setAccessible(true);
				ocsp = fields[i].get(provider);
				if (ocsp != null && ocsp.getClass().getName()
						.equals("com.rsa.certj.provider.revocation.ocsp.OCSP")) {
					notFound = false;
					break;
				}
			}
			if (notFound) {
				return null;
			}
			// The responders array is read directly from the matched object's declared field; a
			// null field value also comes back as null.
			Field responders = ocsp.getClass().getDeclaredField("responders");
			responders.setAccessible(true);
			return (OCSPResponderInternal[])responders.get(ocsp);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the config for one destination URL of a responder; certificates move from Cert-J to
	 * JCA form by DER-encoding them and reparsing them with the JCE provider's X509 factory.
	 */
	private OCSPResponderConfig buildResponderConfig(
			OCSPResponderInternal oresp, int destNum) throws Exception {
		OCSPResponderConfig orc = new OCSPResponderConfig();
		CertificateFactory cf = CertificateFactory.getInstance("X509",
				jceProvider);

		// Request signing is configured only when a request control with a signer certificate
		// exists; the signing key is looked up in the responder's database by that certificate.
		if (oresp.getRequestControl() != null) {
			X509Certificate cspSignCert =
					oresp.getRequestControl().getSignerCert();
			if (cspSignCert != null) {
				orc.setDigestAlgorithm(oresp.getRequestControl()
						.getDigestAlgorithm());
				JSAFE_PrivateKey jpk = oresp.getDatabase()
						.selectPrivateKeyByCertificate(cspSignCert);
				List<java.security.cert.X509Certificate> lcrt = new ArrayList<java.security.cert.X509Certificate>(
						1);
				lcrt.add(CertificateUtil.parseCertificate(
						CertificateUtil.toDer(cspSignCert), cf));
				orc.setSignOCSPRequest(toPrivateKey(jpk), oresp
						.getRequestControl().getSignatureAlgorithm(), lcrt);
			}
		}

		if (oresp.getProxyList() != null) {
			// checkResponderSupported allows at most one proxy, so the first entry is the only
			// one.
			orc.setOCSPResponderProxy(oresp.getProxyList()[0]);
		}
		orc.setResponderURL(oresp.getDestList()[destNum]);
		orc.setTimeTolerance(oresp.getTimeTolerance());
		orc
				.setTrustedResponderCert(CertificateUtil.parseCertificate(
						CertificateUtil.toDer(oresp
								.getResponderCert()), cf));
		// A nonce is used unless bit 1 of the responder flags is set.
		orc.setUseNonce((oresp.getFlags() & 1) == 0);
		return orc;
	}

	/**
	 * Throws on a null destination list, a profile other than 0, more than one proxy, flag bits 2,
	 * 4 or 8, or any responder CA certificates; flag bit 1 is allowed because it only controls the
	 * nonce.
	 */
	private void checkResponderSupported(OCSPResponderInternal or)
			throws Exception {
		int flags = or.getFlags();
		if (or.getDestList() == null) {
			throw new Exception(
					"Responder destination URL must not be null");
		}
		if (or.getProfile() != 0) { // OCSPResponder.PROFILE_GENERIC
			throw new Exception(
					"Only OCSPResponder.PROFILE_GENERIC is supported");
		}
		if (or.getProxyList() != null && or.getProxyList().length > 1) {
			throw new Exception("More than one proxy is not supported");
		}
		if ((flags & 2) != 0) {
			throw new Exception(
					"OCSPResponder.FLAG_DISABLE_CERT_SEND is not supported");
		}
		if ((flags & 4) != 0) {
			throw new Exception(
					"OCSPResponder.FLAG_ENABLE_CHAIN_SEND is not supported");
		}
		if ((flags & 8) != 0) {
			throw new Exception(
					"OCSPResponder.FLAG_RESPONDER_NOCHECK is not supported");
		}
		if (or.getResponderCACerts() != null
				&& or.getResponderCACerts().length > 0) {
			throw new Exception("ResponderCACerts is not supported");
		}
	}

	/**
	 * The key data format name is built from the algorithm, so "RSA" asks for "RSAPrivateKeyBER";
	 * the first element of the returned array is decoded as a PKCS#8 key by the JCE provider's
	 * KeyFactory.
	 */
	private PrivateKey toPrivateKey(JSAFE_PrivateKey jpk) throws Exception {
		KeyFactory kf = KeyFactory.getInstance(jpk.getAlgorithm(), jceProvider);
		byte[][] encs = jpk.getKeyData(jpk.getAlgorithm() + "PrivateKeyBER");
		return kf.generatePrivate(new PKCS8EncodedKeySpec(encs[0]));
	}

	private java.security.cert.X509CRL toJavaCrl(X509CRL crl) throws Exception {
		// The buffer is sized by getDERLen so that getDEREncoding fills it, and the JCE provider's
		// X509 factory then parses it back into a JCA CRL.
		byte[] encoded = new byte[crl.getDERLen(0)];
		crl.getDEREncoding(encoded, 0, 0);
		return ((java.security.cert.X509CRL)CertificateFactory.getInstance(
				"X509", jceProvider).generateCRL(
				new ByteArrayInputStream(encoded)));
	}

	private void pushSessionCache() {
		// All three must be present, so this runs both after a context is built and when the id
		// and cache are set, and whichever happens second attaches the cache; only the server
		// session context receives it.
		if (jsseContext != null && sessionCache != null && sessionId != null) {
			// The cast requires the wrapper's server session context to be this package's
			// SessionCache.
			SessionCache ssc = (SessionCache)jsseContext.getServerSessionContext();
			SessionCacheAdapter sca = new SessionCacheAdapter(sessionCache);
			ssc.configureExternalCache(sessionId, sca);
		}
	}

	public SSLServerSocketFactory getServerSocketFactory() {
		SSLContextWrapper context = getSSLContextWrapper();
		// The server path configures the factories with the server session context and false, and
		// the client path with the client session context and true; each call also updates
		// usingClientSockets.
		socketFactories.configure(params, jceProvider, context.getServerSessionContext(), false);
		usingClientSockets = false;
		return context.getServerSocketFactory();
	}

	public SSLSocketFactory getSocketFactory() {
		SSLContextWrapper context = getSSLContextWrapper();
		socketFactories.configure(params, jceProvider, context
				.getClientSessionContext(), true);
		usingClientSockets = true;
		return context.getSocketFactory();
	}

	private static Map<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel> buildEnforcementMap() {
		final Map<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel> map =
				new HashMap<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel>();
		map.put(SuiteBMode.EnforcementLevel.STRICT, com.rsa.jsse.SuiteBMode.EnforcementLevel.STRICT);
		map.put(SuiteBMode.EnforcementLevel.PREFERRED, com.rsa.jsse.SuiteBMode.EnforcementLevel.PREFERRED);
		return Collections.unmodifiableMap(map);
	}

	private static Map<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel> buildSecurityMap() {
		final Map<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel> map =
				new HashMap<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel>();
		map.put(SuiteBMode.SecurityLevel.LEVEL_128, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_128);
		map.put(SuiteBMode.SecurityLevel.LEVEL_128_AND_192, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_128_AND_192);
		map.put(SuiteBMode.SecurityLevel.LEVEL_192, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_192);
		map.put(SuiteBMode.SecurityLevel.LEVEL_192_AND_128, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_192_AND_128);
		map.put(SuiteBMode.SecurityLevel.NONE, com.rsa.jsse.SuiteBMode.SecurityLevel.NONE);
		return Collections.unmodifiableMap(map);
	}

	/**
	 * May be called before or after the context exists; a null id or cache is stored, and the push
	 * is then skipped.
	 */
	public void setSessionIdAndCache(byte[] id, SSLSessionCache cache) {
		sessionId = id;
		sessionCache = cache;

		pushSessionCache();
	}
}

/*
 * Builds JSSE server and client socket factories from SSLJ-style settings such as FIPS 140 mode
 * and role, Suite B mode and SSLParams. Each constructor turns its arguments into a ContextKey and
 * shares one underlying context per distinct key through a static cache of weak references. The
 * JSSE factory is built lazily on the first factory request. Its key managers come from the loaded
 * key store. Its trust managers use the trust anchors alone, or, when the SSLParams truster is
 * set, CRLs from the CertJ database and OCSP responders read out of the CertJ provider by
 * reflection. setSslParams must be called before a factory is requested, while the session cache
 * may be set before or after.
 */
package com.rsa.sslj.handshake;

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
import com.rsa.ssl.CertJIntegrator;
import com.rsa.ssl.CertPathValidationAlgorithm;
import com.rsa.ssl.FIPS140Role;
import com.rsa.ssl.SSLJVersion;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSessionCache;
import com.rsa.ssl.SuiteBMode;
import com.rsa.ssl.external.IntegratedCertJVerifier;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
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

public final class SslSocketConfig {

    /**
     * Uses the default key, so every instance built this way shares the context made by the
     * no-argument context constructor, as long as that context is still reachable.
     */
    public SslSocketConfig() {
        this(getOrCreateContext(new ContextKey()));
    }

    /**
     * A null argument here or in the other public constructors is replaced by a default inside
     * ContextKey, so passing null differs from calling the no-argument constructor.
     */
    public SslSocketConfig(com.rsa.ssl.FIPS140Mode fipsMode) {
        this(getOrCreateContext(new ContextKey(fipsMode, null, null)));
    }

    public SslSocketConfig(SuiteBMode suiteBMode) {
        this(getOrCreateContext(new ContextKey(null, null, suiteBMode)));
    }

    public SslSocketConfig(com.rsa.ssl.FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        this(getOrCreateContext(new ContextKey(fipsMode, null, suiteBMode)));
    }

    public SslSocketConfig(com.rsa.ssl.FIPS140Mode fipsMode, FIPS140Role fipsRole) {
        this(getOrCreateContext(new ContextKey(fipsMode, fipsRole, null)));
    }

    public SslSocketConfig(com.rsa.ssl.FIPS140Mode fipsMode, FIPS140Role fipsRole, SuiteBMode suiteBMode) {
        this(getOrCreateContext(new ContextKey(fipsMode, fipsRole, suiteBMode)));
    }

    /**
     * Returns the cached context for an equal key, or creates and caches a new one when there is
     * no entry or its weak reference has been cleared. Being static and synchronized guards the
     * shared raw cache map, which is only touched here.
     */
    private static synchronized com.rsa.jsse.b getOrCreateContext(ContextKey contextKey) {
        com.rsa.jsse.b oldContext = null;

        WeakReference ref = (WeakReference)contextCache.get(contextKey);

        if (ref != null)
            oldContext = (com.rsa.jsse.b)ref.get();

        if (oldContext == null) {
            if (contextKey.useDefault)
                oldContext = new com.rsa.jsse.b();
            else
                oldContext = new com.rsa.jsse.b(contextKey.fipsMode, contextKey.fipsRole, contextKey.suiteBMode);

            // The context is held weakly, so it can be collected once no config uses it, and a
            // later call with an equal key then builds a fresh one.
            contextCache.put(contextKey, new WeakReference(oldContext));
        }

        return oldContext;
    }

    private SslSocketConfig(com.rsa.jsse.b jsseContext) {
        // When the library does not report FIPS 140 compliance, fipsContext stays null and that
        // null is passed on to KeyStoreLoader.
        boolean isFIPS = SSLJVersion.isFIPS140Compliant();

        this.jsseContext = jsseContext;
        // The Suite B and FIPS values are read back from the context and not from the constructor
        // arguments, so a reused context supplies the defaults it was created with.
        this.suiteBMode = jsseContext.c();
        this.fipsMode = jsseContext.a();

        int fipsModeValue = this.fipsMode.getValue();
        int fipsRoleValue = jsseContext.b().getValue();

        jsafe = jsseContext.d();

        // Initialize JSAFE FIPS context
        if (isFIPS) {
            try {
                fipsContext = CryptoJ.getFIPS140Context()
                              .setMode(fipsModeValue)
                              .setRole(fipsRoleValue);
            }
            catch (JSAFE_InvalidUseException e) {
                // A rejected mode or role value means the context and the crypto library disagree,
                // which is treated as an internal error and not as a recoverable condition.
                throw new AssertionError("Implementation Error: JSAFE API FIPS 140 context");
            }
        }

        this.certificates = new SecureRandomSource();
        this.serverConfig = new KeyStoreLoader(this, jsafe, fipsContext, certificates);
        this.certStoreHolder = new CertStoreHolder(this);
    }

    public void setSslParams(SSLParams sslParams) {
        this.sslParams = sslParams;
    }

    /**
     * Synchronized with resetJsseFactory, so a reset cannot interleave with a build. A failed
     * build leaves the field null, so the next call tries again.
     */
    public synchronized com.rsa.jsse.f getJsseFactory() {
        if (jsseFactory == null)
    	    initJsseFactory();

    	return jsseFactory;
    }

    /**
     * Clears the factory so the next getJsseFactory rebuilds it from the current settings, key
     * store and trust anchors.
     */
    synchronized void resetJsseFactory() {
        this.jsseFactory = null;
    }

    /**
     * Requires sslParams to be set. If it is not, the null dereference is caught below and
     * rethrown as a RuntimeException. The order matters: the factory exists before the key and
     * trust managers are added to it, and the session cache is applied last, after initialisation
     * has succeeded.
     */
    private void initJsseFactory() {
        try {
            this.jsseFactory = com.rsa.jsse.f.a(jsseContext);
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionError("Implementation Error: SSLJ / JSSE inconsistent protocol versions");
        }

        try {
    	    com.rsa.jsse.e engineFactory = com.rsa.jsse.e.a(jsseContext);
    	    // The key store is unlocked with the loader's shared default password, so keys must be
    	    // stored under that password.
    	    engineFactory.a(this.serverConfig.getKeyStore(), KeyStoreLoader.defaultPassword);

    	    // The trust manager algorithm is chosen by the name of validationAlgorithm, which is
    	    // PKIX unless changed.
    	    com.rsa.jsse.g tmFactory = com.rsa.jsse.g.a(validationAlgorithm.toString(), jsseContext);
    	    OCSPParameters ocspParams = null;

    	    if (sslParams.getTruster() != null) {
                // CRL parameters are built before OCSP parameters, so a truster that is not an
                // IntegratedCertJVerifier fails here with a ClassCastException, which ends up
                // wrapped below.
                PKIXBuilderParameters crlParams = buildCrlParameters();
                ocspParams = buildOcspParameters();

    	        // A truster with neither CRLs in its database nor a readable OCSP responder list
    	        // is rejected. The exception is caught below and wrapped.
    	        if ((crlParams == null) && (ocspParams == null)) {
    	            throw new Exception("The Truster must use OCSP or CRLs");
    	        }

    	        if (ocspParams != null) {
    	            // With OCSP but no CRLs, plain builder parameters over the trust anchors are
    	            // created, without the explicit revocation flag that buildCrlParameters sets.
    	            if (crlParams == null)
    	                crlParams = new PKIXBuilderParameters(certStoreHolder.getTrustAnchors(), null);

                    CertPathWithOCSPParameters ocspBuilderParams = new CertPathWithOCSPParameters(crlParams, ocspParams);
                    tmFactory.a(new CertPathTrustManagerParameters(ocspBuilderParams));
    	        }
    	        else if (crlParams != null)
                    tmFactory.a(new CertPathTrustManagerParameters(crlParams));
    	    }
    	    else {
                // Without a truster, only the trust anchors are used and no revocation checking is
                // configured here.
                tmFactory.a(this.certStoreHolder.getTrustAnchors());
    	    }

    	    this.jsseFactory.a(engineFactory.a(), tmFactory.a(),
    	                        this.certificates.getRandom(), this.pathOptions.getPkcs11Specs());

    	    applySessionCache();
        }
        catch (Exception exception) {
            // Clearing the field on any failure keeps a half-initialised factory from being
            // returned later, and wraps the checked exception for callers.
            this.jsseFactory = null;
            throw new RuntimeException(exception);
        }
    }

    /**
     * Returns null when the CertJ database holds no CRLs. Otherwise it returns PKIX builder
     * parameters over the trust anchors with every database CRL in a collection store and
     * revocation enabled.
     */
    private PKIXBuilderParameters buildCrlParameters() throws Exception {
        IntegratedCertJVerifier integrator = (IntegratedCertJVerifier)sslParams.getTruster();
        CertJIntegrator certJIntegrator = integrator.getCertJIntegrator();

        // Fails fast unless the CertJ object has a PKIX cert path provider registered, since the
        // parameters built here are PKIX-only.
        if (!certJIntegrator.getCertJObject().isProviderRegistered(new PKIXCertPath("PKIX Cert Path"), 3))
            throw new RuntimeException("Only PKIX based cert path validation supported");

        Collection<java.security.cert.X509CRL> crls = new ArrayList<java.security.cert.X509CRL>();
        DatabaseService dbSvc = certJIntegrator.getDatabaseService();
        X509CRL nextCrl = (X509CRL)dbSvc.firstCRL();

        if (nextCrl == null)
            return null;

        crls.add(toJavaCrl(nextCrl));

        // The database is walked as a cursor: firstCRL has already been consumed, and nextCRL is
        // called until it returns null. For example, three stored CRLs give a list of three and
        // one final null read.
        for (boolean last = false; last == false;) {
            nextCrl = (X509CRL)dbSvc.nextCRL();

            if (nextCrl != null)
                crls.add(toJavaCrl(nextCrl));
            else
                last = true;
        }

        PKIXBuilderParameters params = new PKIXBuilderParameters(this.certStoreHolder.getTrustAnchors(), null);
        CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls));
        params.addCertStore(store);
        params.setRevocationEnabled(true);

        return params;
    }

    /**
     * Returns null when no OCSP responders could be found. Otherwise it returns one responder
     * config per destination URL, so two responders with two URLs and one URL give three configs.
     */
    private OCSPParameters buildOcspParameters() throws Exception {
        List<OCSPResponderConfig> responderConfigs = new ArrayList<OCSPResponderConfig>();
        OCSPResponderInternal[] responders = findOcspResponders();

        if (responders == null)
            return null;

        for (int i = 0; i < responders.length; i++) {
            OCSPResponderInternal nextResponder = responders[i];

            // Validation runs before getDestList is used, so the loop below never sees a null
            // destination list.
            validateResponder(nextResponder);

            for (int destIndex = 0; destIndex < nextResponder.getDestList().length; destIndex++)
                responderConfigs.add(buildResponderConfig(nextResponder, destIndex));
        }

        return new OCSPWithRespondersParameters(responderConfigs);
    }

    /**
     * Reads the OCSP responders out of CertJ internals by reflection. It binds the services, takes
     * the provider at index 0, and scans that provider's declared fields for the first non-null
     * value whose class name is the CertJ OCSP class. It then reads that object's responders
     * field.
     */
    private OCSPResponderInternal[] findOcspResponders() throws Exception {
        Service service = null;
        OCSPResponderInternal[] results = null;

        try {
            IntegratedCertJVerifier integrator = (IntegratedCertJVerifier)sslParams.getTruster();
            CertJIntegrator certJIntegrator = integrator.getCertJIntegrator();
            service = certJIntegrator.getCertJObject().bindServices(2);

            Method getProviderAt = Service.class.getDeclaredMethod("getProviderAt", Integer.TYPE);
            getProviderAt.setAccessible(true);
            Object pkixCertPath = getProviderAt.invoke(service, Integer.valueOf(0));
            Field[] fields = pkixCertPath.getClass().getDeclaredFields();

            Object ocspProvider = null;
            // done stays true only if no field held the OCSP provider, in which case null means
            // OCSP is not configured.
            boolean done = true;

            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                ocspProvider = fields[i].get(pkixCertPath);

                if ((ocspProvider != null) && ocspProvider.getClass().getName().equals("com.rsa.certj.provider.revocation.ocsp.OCSP")) {
                    done = false;
                    break;
                }
            }

            if (done)
                return null;

            Field responders = ocspProvider.getClass().getDeclaredField("responders");
            responders.setAccessible(true);
            results = (OCSPResponderInternal[])responders.get(ocspProvider);
        }
        catch (Exception exception) {
            // Unable to inspect the CertJ fields
        }

        return results;
    }

    /**
     * Converts one CertJ responder and one of its destination URLs into a JCE responder config.
     * Certificates are re-encoded and parsed through the jsafe provider's X509 factory.
     */
    private OCSPResponderConfig buildResponderConfig(OCSPResponderInternal responder, int destIndex) throws Exception {
        OCSPResponderConfig config = new OCSPResponderConfig();
        CertificateFactory factory = CertificateFactory.getInstance("X509", this.jsafe);

        // Request signing is configured only when both a request control and its signer
        // certificate exist. The signing key is looked up in the responder's database by that
        // certificate, and the chain holds just the signer.
        if (responder.getRequestControl() != null) {
            X509Certificate signer = (X509Certificate)responder.getRequestControl().getSignerCert();

            if (signer != null) {
                config.setDigestAlgorithm(responder.getRequestControl().getDigestAlgorithm());

                JSAFE_PrivateKey privateKey = (JSAFE_PrivateKey)responder.getDatabase().selectPrivateKeyByCertificate(signer);
                List signerChain = new ArrayList(1);
                signerChain.add(CertificateCodec.toJavaCertificate(CertificateCodec.encode(signer), factory));

                config.setSignOCSPRequest(toPrivateKey(privateKey), responder.getRequestControl().getSignatureAlgorithm(), signerChain);
            }
        }

        if (responder.getProxyList() != null)
            config.setOCSPResponderProxy(responder.getProxyList()[0]);

        config.setResponderURL(responder.getDestList()[destIndex]);
        config.setTimeTolerance(responder.getTimeTolerance());
        config.setTrustedResponderCert(CertificateCodec.toJavaCertificate(CertificateCodec.encode(responder.getResponderCert()), factory));
        // A nonce is sent unless bit 1 of the responder flags is set.
        config.setUseNonce(((responder.getFlags() & 1) == 0));

        return config;
    }

    /**
     * Throws for any responder setting this translation cannot express: a missing destination
     * list, a non-generic profile, more than one proxy, the cert-send, chain-send and no-check
     * flags (bits 2, 4 and 8), or any responder CA certificates.
     */
    private void validateResponder(OCSPResponderInternal responder) throws Exception {
        int flags = responder.getFlags();

        if (responder.getDestList() == null)
            throw new Exception("Responder destination URL must not be null");

        if (responder.getProfile() != 0)
            throw new Exception("Only OCSPResponder.PROFILE_GENERIC is supported");

        if ((responder.getProxyList() != null) && (responder.getProxyList().length > 1))
            throw new Exception("More than one proxy is not supported");

        if ((flags & 2) != 0)
            throw new Exception("OCSPResponder.FLAG_DISABLE_CERT_SEND is not supported");

        if ((flags & 4) != 0)
            throw new Exception("OCSPResponder.FLAG_ENABLE_CHAIN_SEND is not supported");

        if ((flags & 8) != 0)
            throw new Exception("OCSPResponder.FLAG_RESPONDER_NOCHECK is not supported");

        if ((responder.getResponderCACerts() != null) && (responder.getResponderCACerts().length > 0))
            throw new Exception("ResponderCACerts is not supported");
    }

    /**
     * Exports the key in the format named by its algorithm plus "PrivateKeyBER", so an "RSA" key
     * is asked for "RSAPrivateKeyBER". The first element is then treated as PKCS#8 bytes and
     * decoded by a KeyFactory from the jsafe provider.
     */
    private PrivateKey toPrivateKey(JSAFE_PrivateKey jsafeKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(jsafeKey.getAlgorithm(), this.jsafe);
        byte[][] keyData = jsafeKey.getKeyData(jsafeKey.getAlgorithm() + "PrivateKeyBER");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData[0]);

        return keyFactory.generatePrivate(keySpec);
    }

    private java.security.cert.X509CRL toJavaCrl(X509CRL encodable) throws Exception {
        // The buffer is sized from getDERLen so that getDEREncoding fills it exactly, and it is
        // then reparsed into a standard X509CRL.
        byte[] encoded = new byte[encodable.getDERLen(0)];
        encodable.getDEREncoding(encoded, 0, 0);

        return (java.security.cert.X509CRL)CertificateFactory.getInstance("X509", this.jsafe).generateCRL(new ByteArrayInputStream(encoded));
    }

    /**
     * Called from both setSessionCache and the end of initJsseFactory, so the cache takes effect
     * whichever happens first. It does nothing until the factory exists and both the session id
     * and the cache are set.
     */
    private void applySessionCache() {
    	// Be sure the jsse factory has been initialized
    	if (jsseFactory != null) {
	        if ((this.sessionCache != null) && (this.sessionId != null)) {
	            EngineSessionContext esc = (EngineSessionContext)jsseFactory.b();

	            SessionCacheAdapter cache = new SessionCacheAdapter(this.sessionCache);
	            esc.configure(sessionId, cache);
	        }
    	}
    }

    /**
     * Applies the protocol parameters with the client flag false before returning the server
     * factory. clientMode is shared, so the most recent of this call or getSocketFactory decides
     * its value.
     */
    public SSLServerSocketFactory getServerSocketFactory() {
        com.rsa.jsse.f artifactFactory = getJsseFactory();
        protocolConfig.applyParams(sslParams, jsafe, artifactFactory.b(), false);
        clientMode = false;

        return artifactFactory.c();
    }

    /**
     * Mirrors getServerSocketFactory with the client flag true and clientMode set to true.
     */
    public SSLSocketFactory getSocketFactory() {
        com.rsa.jsse.f artifactFactory = getJsseFactory();
        protocolConfig.applyParams(sslParams, jsafe, artifactFactory.a(), true);
        clientMode = true;

        return artifactFactory.d();
    }

    /**
     * Maps each SSLJ enforcement level to the JSSE constant of the same name. A level that is not
     * listed maps to null in ContextKey.
     */
    private static Map<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel> buildEnforcementMap() {
        Map<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel> result = new HashMap<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel>();

        result.put(SuiteBMode.EnforcementLevel.STRICT, com.rsa.jsse.SuiteBMode.EnforcementLevel.STRICT);
        result.put(SuiteBMode.EnforcementLevel.PREFERRED, com.rsa.jsse.SuiteBMode.EnforcementLevel.PREFERRED);

        return Collections.unmodifiableMap(result);
    }

    /**
     * Maps every listed SSLJ security level to the JSSE constant of the same name. The map is
     * unmodifiable, since it is shared by all ContextKey instances.
     */
    private static Map<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel> buildSecurityLevelMap() {
        Map<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel> result = new HashMap<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel>();

        result.put(SuiteBMode.SecurityLevel.LEVEL_128, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_128);
        result.put(SuiteBMode.SecurityLevel.LEVEL_128_AND_192, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_128_AND_192);
        result.put(SuiteBMode.SecurityLevel.LEVEL_192, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_192);
        result.put(SuiteBMode.SecurityLevel.LEVEL_192_AND_128, com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_192_AND_128);
        result.put(SuiteBMode.SecurityLevel.NONE, com.rsa.jsse.SuiteBMode.SecurityLevel.NONE);

        return Collections.unmodifiableMap(result);
    }

    public void setSessionCache(byte[] sessionId, SSLSessionCache cache) {
    	this.sessionId = sessionId;
    	this.sessionCache = cache;
    	applySessionCache();
    }

    /**
     * Cache key for contexts. The default key carries null fields and useDefault true, while every
     * other key holds JSSE-side values, with a null argument replaced by the configured default.
     */
    private static class ContextKey {
        public final FIPS140Mode fipsMode;
        public final com.rsa.jsse.FIPS140Role fipsRole;
        public final com.rsa.jsse.SuiteBMode suiteBMode;
        public final boolean useDefault;

        public ContextKey() {
            this.fipsMode = null;
            this.fipsRole = null;
            this.suiteBMode = null;
            this.useDefault = true;
        }

        public ContextKey(com.rsa.ssl.FIPS140Mode fipsMode, FIPS140Role fipsRole, SuiteBMode specifiedSuiteBMode) {
            if (fipsMode != null)
                this.fipsMode = FIPS140Mode.lookup(fipsMode.getValue());
            else
                this.fipsMode = FipsJsseConfig.getDefaultMode();

            if (fipsRole != null)
                this.fipsRole = com.rsa.jsse.FIPS140Role.lookup(fipsRole.getValue());
            else
                this.fipsRole = FipsJsseConfig.getDefaultRole();

            if (specifiedSuiteBMode != null)
                this.suiteBMode = new com.rsa.jsse.SuiteBMode(securityLevels.get(specifiedSuiteBMode.getSecurityLevel()),
                                                 enforcementLevels.get(specifiedSuiteBMode.getEnforcementLevel()));
            else
                this.suiteBMode = com.rsa.jsse.SuiteBMode.NON_SUITEB_MODE;

            useDefault = false;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;

            if (!(other instanceof ContextKey))
                return false;

            ContextKey second = (ContextKey)other;

            // Any two default keys are equal whatever their fields hold, which matches the
            // constant hash below.
            if (this.useDefault && second.useDefault)
                return true;

            // Mode and role are compared with ==, so keys match only when lookup yields the same
            // instances. Suite B values are compared by their two levels, not by the mode object.
            return ((this.useDefault == second.useDefault)
                    && (this.fipsMode == second.fipsMode)
                    && (this.fipsRole == second.fipsRole)
                    && (this.suiteBMode.getSecurityLevel() == second.suiteBMode.getSecurityLevel())
                    && (this.suiteBMode.getEnforcementLevel() == second.suiteBMode.getEnforcementLevel()));
        }

        @Override
        public int hashCode() {
            // Every default key hashes to 1, which is consistent with equals treating all default
            // keys as equal.
            if (this.useDefault)
                return 1;
            else
                return (this.fipsMode.hashCode()
                       + this.fipsRole.hashCode()
                       + this.suiteBMode.getSecurityLevel().hashCode()
                       + this.suiteBMode.getEnforcementLevel().hashCode());
        }
    }

    /**
     * Raw map from ContextKey to a WeakReference of a context. Only getOrCreateContext touches it,
     * under the class lock.
     */
    private static Map contextCache = new HashMap();
    private static final Map<SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel> enforcementLevels
            = buildEnforcementMap();

    private static final Map<SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel> securityLevels
            = buildSecurityLevelMap();

    public com.rsa.jsse.b jsseContext;
    public JsafeJCE jsafe;
    private com.rsa.jsse.f jsseFactory;
    SSLParams sslParams;
    boolean clientMode;

    private byte[] sessionId;
    private SSLSessionCache sessionCache;

    private FIPS140Context fipsContext;

    public FIPS140Mode fipsMode;

    public com.rsa.jsse.SuiteBMode suiteBMode;

    public ProtocolSelection protocols = new ProtocolSelection(this);
    public KeyStoreLoader serverConfig;
    public CertStoreHolder certStoreHolder;
    public SecureRandomSource certificates;

    public CipherSuiteSelection cipherSuites = new CipherSuiteSelection(this);
    public ClientAuthSetting clientAuth = new ClientAuthSetting();
    /**
     * 16 << 10 equals 16384 bytes.
     */
    public int receiveBufferSize = (16 << 10);
    /**
     * Initialised once per instance from the security properties when the config is constructed.
     */
    public boolean strictMode = JsseSecurityProperties.isRenegotiationEnabled();
    public CertPathValidationAlgorithm validationAlgorithm = CertPathValidationAlgorithm.PKIX;
    public SessionManager pathOptions = new SessionManager();
    public ProtocolConfig protocolConfig = new ProtocolConfig();
}

/*
 * SSLContext engine that gathers what the socket factories and session caches need: a
 * SecureRandom, one trust manager, one key manager wrapped as a CertKeyManager, and lists of
 * server and client cipher suites. The constructor builds both session caches from the
 * CryptoContext, and init fills in everything else. Until init has finished, initialized stays
 * false and both factory getters throw IllegalStateException. Server suites depend on the key
 * manager, so they are built after it, and all state is replaced on each call to init.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.JavaEnvironment;

import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Implements the SSL Protocol Context object.
 */
public abstract class SslContextImpl extends SSLContextSpi {

    /**
     * Shared configuration: it goes to both session caches, the key manager wrappers and the trust
     * manager factories, and it chooses the candidate suites and the SuiteB checks.
     */
    private CryptoContext config;
    private SecureRandom random;
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SessionCache serverSessions;
    private SessionCache clientSessions;

    /**
     * False while init runs and true only after every step has succeeded; the factory getters
     * check it.
     */
    boolean initialized;

    /**
     * Worked out once per init from the trust manager's accepted issuers, so later changes to that
     * trust manager do not show here.
     */
    private boolean acceptedIssuersEmpty;

    /**
     * Lists of CipherSuite3, replaced on each init.
     */
    private List serverSuites;
    private List clientSuites;
    
    private PKCS11SessionParameterSpec[] pkcs11Params;

    /**
     * Construct an SslContextImpl from a CryptoContext.
     */
    public SslContextImpl(CryptoContext config) {
        serverSessions = new SessionCache(config);
        clientSessions = new SessionCache(config);
        this.config = config;
    }

    /**
     * Return the SessionCache used for servers.
     */
    public SSLSessionContext getServerSessionContext() {
        return serverSessions;
    }

    /**
     * Return the SessionCache used for clients.
     */
    public SSLSessionContext getClientSessionContext() {
        return clientSessions;
    }

    /**
     * Return an SSLServerSocketFactory from this context.
     */
    public SSLServerSocketFactory getServerSocketFactory() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext not initialized");
        }

        return new ServerSocketFactoryImpl(this);
    }

    /**
     * Return an SSLSocketFactory from this context.
     */
    public SSLSocketFactory getSocketFactory() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext not initialized");
        }

        return new SocketFactoryImpl(this);
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return serverSessions;
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return clientSessions;
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return getServerSocketFactory();
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return getSocketFactory();
    }

    protected void engineInit(KeyManager[] kma, TrustManager[] tma, SecureRandom sr)
        throws KeyManagementException {
        init(kma, tma, sr);
    }

    public void init(KeyManager[] kma, TrustManager[] tma, SecureRandom sr)
        throws KeyManagementException 
    {
        // Cleared first so that if init throws partway through, the context still reports itself
        // as uninitialized.
        initialized = false;

        // seedRandom keeps any generator already set, so a later init with a null SecureRandom
        // reuses the generator from an earlier init.
        if (sr == null) {
            seedRandom();
        } else {
            random = sr;
            if (Debug.sslCtx) {
                Debug.println("Using provided SecureRandom");
            }            
        }
        if (Debug.sslCtx) {
            // SecureRandom.getAlgorithm exists only from Java 1.5 on, hence the runtime check.
            if(JavaEnvironment.isJava15OrLater()) {
                Debug.println("SecureRandom algorithm: " + random.getAlgorithm());
            }
        }

        // Set up trust managers
        if (tma != null) {
            // Only the first trust manager is used; it must be an X509TrustManager or the cast
            // fails, and an empty array fails on the index.
            trustManager = (X509TrustManager)tma[0];
        } else {
            // With no trust managers given, a default is built from a null KeyStore by the factory
            // that matches the SuiteB mode.
            trustManager =
                (X509TrustManager)createTrustManagers(null, config)[0];
        }

        // Sanity check to ensure we have a SuiteB trust manager, if needed.
        if (SuiteBSupport.isActive(config.suiteBMode)) {
            boolean suiteB = false;
            // Only a CertTrustManager set for SuiteB or SuiteB TLS passes; any other trust manager
            // is rejected whenever SuiteB is active.
            if (CertTrustManager.class.isInstance(trustManager)) {
                CertTrustManager certTrustManager =
                    (CertTrustManager)trustManager;
                suiteB =
                    certTrustManager.isSuiteB() ||
                    certTrustManager.isSuiteBTLS();
            }
            if (!suiteB) {
                throw new InvalidParameterException("In any SuiteB mode " +
                    "one of the SuiteB TrustManagers must be used");
            }
        }

        X509Certificate[] acceptedIssuers =
            trustManager.getAcceptedIssuers();

        // A null array and an empty array count alike as no accepted issuers.
        acceptedIssuersEmpty =
            (acceptedIssuers == null) ||
            (acceptedIssuers.length == 0);

        // Set up key managers
        keyManager = null;
        // First pass takes the first CertKeyManager as it is; only if there is none does the
        // second pass wrap the first X509KeyManager. For [plain X509 manager A, CertKeyManager B],
        // B is chosen.
        if (kma != null) {
            for (int i = 0; i < kma.length; i++) {
                if (kma[i] instanceof CertKeyManager) {
                    keyManager = (CertKeyManager)kma[i];
                    break;
                }
            }
            if (keyManager == null) {
                for (int i = 0; i < kma.length; i++) {
                    if (kma[i] instanceof X509KeyManager) {
                        X509KeyManager km = (X509KeyManager)kma[i];
                        keyManager = new CertKeyManager(km, config);
                        break;
                    }
                }
            }
        }
        // Fallback so that keyManager is never null after init and is always a CertKeyManager,
        // which getPublicKey relies on.
        if (keyManager == null) {
            keyManager = new CertKeyManager(NullKeyManager.instance, config);
        }

        // Must follow the key manager setup, because the server suite list asks the key manager
        // for aliases, chains and keys.
        serverSuites = buildServerSuites();
        clientSuites = buildClientSuites();

        initialized = true;
    }

    /**
     * Initialize the default secure random number generator. Called by init()
     *     if no random number generator is provided.
     */
    private void seedRandom() {
        // A generator that is already present is kept and not reseeded.
        if( random != null )
            return;

        if (Debug.sslCtx) {
            Debug.println("Initializing default SecureRandom from Crypto layer");
        }

        try {
            // The generator comes from the configured provider; a missing algorithm becomes an
            // unchecked SecurityException.
            random = SecureRandom.getInstance("DefaultRandom", config.jsafeJce);

			SecureRandom seeder;
			// The seeder source depends on whether the JSAFE classes are present, and 20 bytes
			// from it are mixed in as seed.
			if (CryptoContext.JSAFE_PRESENT)
				seeder = CryptoJ.getSeeder();
			else
			    seeder = JsafeJCE.getSeeder();

			random.setSeed(seeder.generateSeed(20));
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e);
        }

        if (Debug.sslCtx) {
            Debug.println("Finished seeding default SecureRandom");
        }
    }

    /**
     * Return the CryptoContext associated with this CTX. 
     */
    public CryptoContext getConfig() {
        return config;
    }

    /**
     * Picks the factory from the SuiteB mode: a cert path factory when SuiteB is off, the strict
     * SuiteB factory at STRICT enforcement, and the plain SuiteB factory otherwise; a
     * KeyStoreException is rethrown as KeyManagementException with its message.
     */
    static TrustManager[] createTrustManagers(KeyStore keyStore,
        CryptoContext config) throws KeyManagementException {
        try {
            TrustManagerFactoryBase trustFactory;

            if (Debug.sslCtx) {
                Debug.println("Initializing trust managers");
            }

            if (!SuiteBSupport.isActive(config.suiteBMode)) {
                trustFactory = new CertPathTrustManagerFactory(config);
            } else {
                if (config.suiteBMode.getEnforcementLevel() ==
                    SuiteBMode.EnforcementLevel.STRICT) {
                    trustFactory = new StrictSuiteBTrustManagerFactory(config);
                } else {
                    trustFactory = new SuiteBTrustManagerFactory(config);
                }
            }

            trustFactory.engineInit(keyStore);

            return trustFactory.engineGetTrustManagers();
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e.getMessage());
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public PublicKey getPublicKey(String alias) {
        // The cast holds after init because init always leaves a CertKeyManager here; before init
        // keyManager is null.
        return ((CertKeyManager) keyManager).getPublicKey(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    public SecureRandom getSecureRandom() {
        return random;
    }

    public void checkTrusted(
        X509Certificate[] certificates, String authType, boolean isServer) 
        throws CertificateException {

        // isServer picks which check runs: true validates a server's certificates, false a
        // client's.
        if (isServer) {
            trustManager.checkServerTrusted(certificates, authType);
        } else {
            trustManager.checkClientTrusted(certificates, authType);
        }
    }

    public X509KeyManager getKeyManager() {
        return keyManager;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * True if the trust manager has no accepted issuers.
     */
    public boolean hasNoAcceptedIssuers() {
        return acceptedIssuersEmpty;
    }

    /**
     * Return the server suites that this context can use.
     */
    List getServerSuites() {
        return serverSuites;
    }

    /**
     * Return the client suites that this context can use.
     */
    List getClientSuites() {
        return clientSuites;
    }

    /**
     * Anonymous suites are always kept. Any other suite is kept only if the key manager has a
     * server alias for its algorithm with both a certificate chain and a private key.
     */
    private List buildServerSuites() {
        List candidates = CipherSuite3.getCandidates(config.fipsMode,
            config.suiteBMode);
        List result = new ArrayList();

        int size = candidates.size();

        for (int i = 0; i < size; i++) {
            CipherSuite3 suite = (CipherSuite3)candidates.get(i);

            if (!suite.isAnonymous()) {
                String alg = suite.getAuthentication();
                
                // The name handed to the key manager changes with key exchange: fixed DH prefixes
                // the authentication name, so "RSA" becomes "DiffieHellman_RSA", and fixed ECDH
                // uses the key exchange's own string.
                if (suite.getKeyExchange().isFixedDh()) {
                    alg = "DiffieHellman_" + alg;
                } else if (suite.getKeyExchange().isFixedEcdh()) {
                    alg = suite.getKeyExchange().toString();
                }

                String[] aliases = keyManager.getServerAliases(alg, null);
                if (aliases != null) {
                    // A single alias with both chain and key is enough; the break keeps the suite
                    // from being added twice.
                    for (int j = 0; j < aliases.length; j++) {
                        if (keyManager.getCertificateChain(aliases[j]) == null
                        || keyManager.getPrivateKey(aliases[j]) == null)
                            continue;

                        result.add(suite);
                        break;
                    }
                }
            } else {
                result.add(suite);
        }
        }

        // Runtimes older than Java 1.5 have legacy suites removed from the list.
        if( ! JavaEnvironment.isJava15OrLater() )
            removeUnsupported(result);

        return result;
    }

    private List buildClientSuites() {
        List result = new ArrayList();

        // Client suites are every candidate, with no key manager check, since a client can offer
        // suites without holding a server key.
        List candidates = CipherSuite3.getCandidates(config.fipsMode,
            config.suiteBMode);
        result.addAll(candidates);

        if( ! JavaEnvironment.isJava15OrLater() )
            removeUnsupported(result);

        return result;
    }

    private void removeUnsupported(List result) {
        // Removing through the iterator lets the list shrink in place while it is walked, without
        // a ConcurrentModificationException.
        Iterator iter = result.iterator();

        while (iter.hasNext()) {
            CipherSuite3 suite = (CipherSuite3) iter.next();

            if (suite.isLegacy())
                iter.remove();
        }
    }

    public void setPkcs11Params (PKCS11SessionParameterSpec[] sessions) {
        // Keeps the caller's array itself, without copying it.
        this.pkcs11Params = sessions;
    }

    public PKCS11SessionParameterSpec[] getPkcs11Params() {
        return pkcs11Params;
    }
}

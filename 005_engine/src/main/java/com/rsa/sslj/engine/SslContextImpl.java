/*
 * Holds what an SSL context needs to build sockets: a SecureRandom, one trust manager, one key
 * manager, separate session caches for client and server, and the cipher suite lists each side may
 * offer. init must succeed before either socket factory can be obtained, since it chooses the
 * managers and builds the suite lists. The server list depends on which keys the key manager
 * holds, so it is rebuilt whenever init runs. checkTrusted routes a peer chain to the trust
 * manager by direction.
 */
package com.rsa.sslj.engine;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsse.SuiteBMode;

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
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Implementation of the SSL context.
 *
 */

public class SslContextImpl {

    /**
     * Options shared with both session contexts; they also supply the provider, protocol version
     * and SuiteB mode used by init.
     */
    private KeyManagerOptions config;
    private SecureRandom random;
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    /**
     * Cleared at the start of init and set only at its end, so a failed init leaves the factories
     * unavailable.
     */
    boolean initialized;
    private SessionContextImpl clientSessionContext, serverSessionContext;
    /**
     * Cached from the trust manager during init: true when it reports null or no accepted issuers.
     */
    private boolean noAcceptedIssuers;

    /**
     * Suites this context can serve: anonymous ones, or ones for which the key manager holds a key
     * and chain.
     */
    private List serverSuites;
    /**
     * All supported suites for the configured version and SuiteB mode, less those marked
     * unsupported when the platform lacks some suites.
     */
    private List clientSuites;

    private PKCS11SessionParameterSpec[] sessionParams;

    /**
     * Client and server sessions are cached in separate contexts built from the same options.
     */
    public SslContextImpl(KeyManagerOptions options) {
        clientSessionContext = new SessionContextImpl(options);
        serverSessionContext = new SessionContextImpl(options);
        config = options;
    }

    public SSLSessionContext getClientSessionContext() {
        return clientSessionContext;
    }

    public SSLSessionContext getServerSessionContext() {
        return serverSessionContext;
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext not initialized");
        }

        return new ServerSocketFactoryImpl(this);
    }

    public SSLSocketFactory getSocketFactory() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext not initialized");
        }

        return new ClientSocketFactoryImpl(this);
    }

    public void init(KeyManager[] kms, TrustManager[] tms, SecureRandom rand)
            throws KeyManagementException {

        initialized = false;

        final TrustManager[] tempTms;

        // A null random falls back to the provider's default generator; initDefaultRandom keeps
        // any generator from an earlier init.
        if (rand == null) {
            initDefaultRandom();
        } else {
            random = rand;

            if (DebugLog.verbose) {
                DebugLog.log("Using provided SecureRandom");
            }
        }
        
        if (DebugLog.verbose && PlatformCheck.supportsAllSuites()) {
            DebugLog.log("SecureRandom algorithm: " +
                random.getAlgorithm());
        }

        // Only the first supplied trust manager is used, and it must be an X509TrustManager; with
        // none supplied, a default is built from the options with no key store.
        if (tms != null) {
            trustManager = (X509TrustManager)tms[0];
        } else {
            tempTms = createTrustManagers(null, config);
            trustManager = (X509TrustManager)tempTms[0];
        }

        // In SuiteB mode the trust manager must be a SuiteBTrustManager set for 128- or 192-bit
        // SuiteB; otherwise init fails with InvalidParameterException before the key manager and
        // suites are replaced.
        if (SuiteBSupport.isEnabled(config.suiteBMode)) {
            if (!(SuiteBTrustManager.class.isInstance(trustManager))) {
                throw new InvalidParameterException(
                        "In any SuiteB mode one of the SuiteB TrustManagers has to be used");
            } else {
                SuiteBTrustManager stm = (SuiteBTrustManager)trustManager;
                if (!(stm.isSuiteB192() || stm.isSuiteB128())) {
                    throw new InvalidParameterException(
                            "In any SuiteB mode one of the SuiteB TrustManagers has to be used");
                }
            }
        }

        final X509Certificate[] acceptedIssuers =
            trustManager.getAcceptedIssuers();
        noAcceptedIssuers =
            acceptedIssuers == null || acceptedIssuers.length == 0;

        // Key manager choice: the first KeyManagerDelegate as given, else the first X509KeyManager
        // wrapped in a new KeyManagerDelegate, else EmptyKeyManager, which is also used when kms
        // is null.
        if (kms != null) {
            // Reset so a delegate from a previous init is not reused.
            keyManager = null;
            for (int i = 0; i < kms.length; i++) {
                if (kms[i] instanceof KeyManagerDelegate) {

                    keyManager = (KeyManagerDelegate)kms[i];
                    break;
                }
            }

            if (keyManager == null) {
                for (int i = 0; i < kms.length; i++) {
                    if (kms[i] instanceof X509KeyManager) {
                        X509KeyManager xkm = (X509KeyManager)kms[i];
                        keyManager = new KeyManagerDelegate(xkm, config);
                        break;
                    }
                }
            }

            if (keyManager == null) {
                keyManager = EmptyKeyManager.INSTANCE;
            }
        } else {
            keyManager = EmptyKeyManager.INSTANCE;
        }

        // Suites are built after the key manager is chosen because the server list queries it for
        // aliases.
        serverSuites = buildServerSuites();
        clientSuites = buildClientSuites();

        initialized = true;
    }

    private void initDefaultRandom() {
        if (random != null) {
            return;
        }

        if (DebugLog.verbose) {
            DebugLog.log("Initializing default SecureRandom from Crypto layer");
        }

        try {
            // Uses the algorithm named DefaultRandom from the configured provider, then mixes in
            // 20 bytes from the CryptoJ or JsafeJCE seeder, chosen by
            // KeyManagerOptions.useCryptoJ.
            random =
                SecureRandom.getInstance("DefaultRandom", config.provider);

            final SecureRandom seeder;

            if (KeyManagerOptions.useCryptoJ) {
                seeder = CryptoJ.getSeeder();
            } else {
                seeder = JsafeJCE.getSeeder();
            }
            random.setSeed(seeder.generateSeed(20));

        } catch (NoSuchAlgorithmException nsaex) {
            // Wrapped in an unchecked SecurityException because init only declares
            // KeyManagementException.
            throw new SecurityException(nsaex);
        }

        if (DebugLog.verbose) {
            DebugLog.log("Finished seeding default SecureRandom");
        }
    }

    public KeyManagerOptions getConfig() {
        return config;
    }

    static TrustManager[] createTrustManagers(KeyStore keyStore,
            KeyManagerOptions options)
            throws KeyManagementException {
        try {
            if (DebugLog.verbose) {
                DebugLog.log("Initializing trust managers");
            }

            TrustManagerFactoryBase tmf;
            // Factory choice: strict SuiteB enforcement gets StrictSuiteBTrustManagerFactory, any
            // other enabled SuiteB level gets SuiteBTrustManagerFactory, and disabled SuiteB gets
            // TrustManagerFactoryImpl; keyStore, null included, is passed through to engineInit.
            if (SuiteBSupport.isEnabled(options.suiteBMode)) {
                if (options.suiteBMode
                        .getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
                    tmf = new StrictSuiteBTrustManagerFactory(options);
                } else {
                    tmf = new SuiteBTrustManagerFactory(options);
                }
            } else {
                tmf = new TrustManagerFactoryImpl(options);
            }

            tmf.engineInit(keyStore);
            return tmf.engineGetTrustManagers();
        } catch (KeyStoreException ksex) {
            // Only the message is kept; the KeyStoreException cause is not attached.
            throw new KeyManagementException(ksex.getMessage());
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public PublicKey getPublicKey(String alias) {
        // Requires the key manager to be a KeyManagerDelegate, which init installs whenever an
        // X509KeyManager was supplied.
        return ((KeyManagerDelegate)keyManager).getPublicKey(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    public SecureRandom getSecureRandom() {
        return random;
    }

    public void checkTrusted(X509Certificate[] chain, String authType,
            boolean server) throws CertificateException {
        // server true means the chain came from a server and is checked with checkServerTrusted.
        if (server) {
            trustManager.checkServerTrusted(chain, authType);
        } else {
            trustManager.checkClientTrusted(chain, authType);
        }
    }

    public X509KeyManager getKeyManager() {
        return keyManager;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public boolean hasNoAcceptedIssuers() {
        return noAcceptedIssuers;
    }

    /**
     * Returns the list built by init itself, not a copy.
     */
    List getServerSuites() {
        return serverSuites;
    }

    List getClientSuites() {
        return clientSuites;
    }

    private List buildServerSuites() {
        // Build list of server suites
        // This includes only suites that allow us to authenticate

        final List allSuites =
            CipherSuite.listSupported(config.protocolVersion, config.suiteBMode);
        final List availSuites = new ArrayList();

        final int len = allSuites.size();
        for (int i = 0; i < len; i++) {
            CipherSuite current = (CipherSuite)allSuites.get(i);
            // Anonymous suites need no certificate, so they are kept without consulting the key
            // manager.
            if (current.isAnonymous()) {
                availSuites.add(current);
                continue;
            }

            // Key type for the alias lookup: the suite name, prefixed with DiffieHellman_ for
            // Diffie-Hellman exchanges (suite X becomes DiffieHellman_X), or the key exchange's
            // own string for custom exchanges.
            String key = current.getName();
            if (current.getKeyExchange().isDiffieHellman()) {
                key = "DiffieHellman_" + key;
            } else if (current.getKeyExchange().isCustom()) {
                key = current.getKeyExchange().toString();
            }

            String[] alias = keyManager.getServerAliases(key, null);

            if (alias == null) {
                continue;
            }

            // The suite is kept once any alias has both a certificate chain and a private key; a
            // null alias array skips it.
            for (int j = 0; j < alias.length; j++) {
                if ((keyManager.getCertificateChain(alias[j]) != null)
                        && (keyManager.getPrivateKey(alias[j]) != null)) {
                    availSuites.add(current);
                    break;
                }
            }
        }

        if (!PlatformCheck.supportsAllSuites()) {
            // Make sure we dont have any extraneous suites lying around.
            removeUnsupported(availSuites);
        }

        return availSuites;
    }

    private List buildClientSuites() {
        // Build list of all suites we support

        final List suiteList = new ArrayList();

        // Copied into a new list so removeUnsupported never changes the list returned by
        // CipherSuite.listSupported.
        suiteList.addAll(CipherSuite.listSupported(config.protocolVersion, config.suiteBMode));

        if (!PlatformCheck.supportsAllSuites()) {
            // Make sure we dont have any extraneous suites lying around.

            removeUnsupported(suiteList);
        }
        return suiteList;
    }

    private void removeUnsupported(List l) {
        // Iterator.remove deletes in place without a ConcurrentModificationException.
        for (Iterator i = l.iterator(); i.hasNext();) {
            if (((CipherSuite)i.next()).isUnsupported()) {
                i.remove();
            }
        }
    }

    public void setSessionParams(PKCS11SessionParameterSpec[] params) {
        // Stored as given, without copying.
        sessionParams = params;
    }

    public PKCS11SessionParameterSpec[] getSessionParams() {
        return sessionParams;
    }
}

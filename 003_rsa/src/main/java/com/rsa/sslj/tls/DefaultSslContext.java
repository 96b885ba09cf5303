/*
 * Builds an SSL context whose key and trust managers come from the standard javax.net.ssl system
 * properties, set once during construction. The constructor creates key managers from the key
 * store named by javax.net.ssl.keyStore and trust managers from the default trust manager factory.
 * It then passes both to the parent's engineInit with a null random source. Setup failures are
 * logged when tracing is on and rethrown.
 */
package com.rsa.sslj.tls;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class DefaultSslContext extends ContextSpi
{

    /**
     * Creates the default context from the system properties.
     */

    public DefaultSslContext(JsseFipsConfig fipsConfig)
            throws Exception {
        super(fipsConfig);
        try {
            if (SslDebug.defaultContextTrace) {
                SslDebug.log("Default SSLContext initialization");
            }

            // call super.engineInit() directly, since engineInit() is
            // disabled for the default context
            super.engineInit(createKeyManagers(fipsConfig), createTrustManagers(fipsConfig),
                    null);

        } catch (Exception e) {
            if (SslDebug.defaultContextTrace) {
                SslDebug
                        .log("Exception while initializing default context"
                                + e.getMessage());
            }
            // Rethrown unchanged after the optional trace, so the caller sees the original
            // exception type and message.
            throw e;
        }
    }

    
    /**
     * The constructor bypasses this override by calling super.engineInit, so any later call here
     * fails and the managers cannot be replaced.
     */
    public void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        throw new KeyManagementException("Key managers, trust managers already "
                + "initialized with default " + "settings");
    }

    static KeyManager[] createKeyManagers( JsseFipsConfig fipsConfig) throws Exception {
        KeyStore keyStore = null;
        char[] password = null;


        // With the empty default, the key store branch is skipped, and a null key store and a null
        // password are both passed to the factory.
        String keyStoreName = System.getProperty("javax.net.ssl.keyStore", "");
        String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType",
                KeyStore.getDefaultType());

        if (SslDebug.defaultContextTrace) {
            SslDebug.log("Key Store: " + keyStoreName);

            SslDebug.log("Key Store type: " + keyStoreType);
        }

        if ((keyStoreName != null) && (keyStoreName.length() > 0)) {
            String keyPassword = System.getProperty(
                    "javax.net.ssl.keyStorePassword", "");

            String keyProv = System.getProperty("javax.net.ssl.keyStoreProvider", "");

            FileInputStream is = new FileInputStream(keyStoreName);

            // A non-empty javax.net.ssl.keyStoreProvider selects that provider by name; otherwise
            // KeyStore picks the first installed provider that supports the type.
            if (keyProv.length() > 0) {
                keyStore = KeyStore.getInstance(keyStoreType, keyProv);
            } else {
                keyStore = KeyStore.getInstance(keyStoreType);
            }

            // The same char array unlocks the store in load and is also passed to engineInit
            // below.
            password = keyPassword.toCharArray();

            keyStore.load(is, password);

            if (SslDebug.defaultContextTrace) {
                SslDebug.log("Key Store provider: "
                        + keyStore.getProvider().getName());
            }
        }

        if (SslDebug.defaultContextTrace) {
            SslDebug.log("Initializing key managers");
        }

        KeyManagerFactoryImpl kmf = new KeyManagerFactoryImpl(fipsConfig);

        kmf.engineInit(keyStore, password);

        return kmf.engineGetKeyManagers();
    }

    static TrustManager[] createTrustManagers(JsseFipsConfig fipsConfig)
            throws Exception {

        TrustManager[] trustManagers = SslConfig.getTrustManagers(
                TrustManagerFactoryBase.getDefault(), fipsConfig);
        if (trustManagers == null) {
            // the default context must not return null here, so use trust
            // managers built from an empty key store
            KeyStore emptyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, so the resulting trust managers
            // hold no trusted CA certificates.
            emptyStore.load(null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(emptyStore);
            trustManagers = tmf.getTrustManagers();
        }

        return trustManagers;
    }

}

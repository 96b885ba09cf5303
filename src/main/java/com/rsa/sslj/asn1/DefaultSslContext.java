package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLContext initialized with the default key managers and trust managers.
 */
public class DefaultSslContext extends SslContextSpi {

    public DefaultSslContext(CryptoContext config) throws Exception {
        super(config);
        try {
            if (Debug.isDefaultCtx()) {
                Debug.println("Default SSLContext initialization");
            }
            super.engineInit(loadKeyManagers(config), loadTrustManagers(config), null);
        } catch (Exception e) {
            if (Debug.isDefaultCtx()) {
                Debug.println("Exception while initializing default context" + e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Always fails: this context is already initialized with default settings.
     */
    @Override
    public void engineInit(KeyManager[] keyManagers,
                           TrustManager[] trustManagers,
                           SecureRandom randomGenerator) throws KeyManagementException
    {
        throw new KeyManagementException("Key managers, trust managers already initialized with" +
                                         " default settings");
    }


    /**
     * Loads the key store named by the javax.net.ssl key store system properties, if any,
     * and creates the key managers from it.
     * @param  configuration Connection configuration.
     * @return KeyManager array
     * @throws Exception any of the Exception occurred in the flow
     */
    static KeyManager[] loadKeyManagers(CryptoContext configuration) throws Exception {
        KeyStore kStore = null;
        char[] pwdChar = null;

        String keyStoreStr = System.getProperty("javax.net.ssl.keyStore", "");
        String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());

        if(Debug.isDefaultCtx()) {
            Debug.println("Key Store: " + keyStoreStr);
            Debug.println("Key Store type: " + keyStoreType);
        }

        if(keyStoreStr != null && keyStoreStr.length() > 0) {

            String sysPwd = System.getProperty("javax.net.ssl.keyStorePassword", "");

            String keyProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
            FileInputStream keyStoreFis = new FileInputStream(keyStoreStr);

            /* Create key store */
            if (keyProvider.length() > 0) {
                kStore = KeyStore.getInstance(keyStoreType, keyProvider);
            } else {
                kStore = KeyStore.getInstance(keyStoreType);
            }

            pwdChar = sysPwd.toCharArray();
            kStore.load(keyStoreFis, pwdChar);

            if (Debug.isDefaultCtx()) {
                Debug.println("Key Store provider: " + kStore.getProvider().getName());
            }
        }

        if (Debug.isDefaultCtx()) {
            Debug.println("Initializing key managers");
        }

        // Use this key store to load KeyManagers
        RsaKeyManagerFactory keyManagerFactory = new RsaKeyManagerFactory(configuration);
        keyManagerFactory.engineInit(kStore, pwdChar);

        return keyManagerFactory.engineGetKeyManagers();
    }

    /**
     * Creates the trust managers, falling back to the default trust manager.
     * @param  configuration Connection configuration.
     * @return TrustManager array
     * @throws Exception Any of the Exception occurred in the flow
     */
    static TrustManager[] loadTrustManagers(CryptoContext configuration) throws Exception {

        KeyStore base = TrustManagerFactoryBase.loadDefaultKeyStore();
        TrustManager[] tms = SslContextImpl.createTrustManagers(base, configuration);

        if (tms == null) {
            // the default context must not return null here, so use trust
            // managers built from an empty key store
            KeyStore emptyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            emptyStore.load(null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(emptyStore);
            tms = tmf.getTrustManagers();
        }

        return tms;
    }
}

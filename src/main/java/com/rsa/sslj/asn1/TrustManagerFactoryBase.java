/*
 * Adapts the JSSE TrustManagerFactorySpi to subclass-supplied trust managers and loads a default
 * trust store. Each engineInit overload passes its input to the matching abstract
 * createTrustManager and keeps the result, which engineGetTrustManagers then returns, so init must
 * come first. loadDefaultKeyStore is a separate static helper that follows the standard
 * javax.net.ssl system properties to find, open and load a KeyStore.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.ArrayClearer;
import com.rsa.jsse.engine.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public abstract class TrustManagerFactoryBase extends TrustManagerFactorySpi {
	protected final CryptoContext config;

	/**
	 * Set only by engineInit; it stays null until then, and a later init replaces it.
	 */
	private X509TrustManager trustManager;

	public TrustManagerFactoryBase(CryptoContext config) {
		this.config = config;
	}

	protected abstract X509TrustManager createTrustManager(KeyStore k)
			throws KeyStoreException;

	protected abstract X509TrustManager createTrustManager(ManagerFactoryParameters ctp)
			throws InvalidAlgorithmParameterException;

	@Override
	public TrustManager[] engineGetTrustManagers() {
		// Before any engineInit, or if the subclass returned null, this returns null rather than
		// an empty array.
		if (this.trustManager != null)
			return new TrustManager[] { this.trustManager };
		else
			return null;
	}

	@Override
	public void engineInit(KeyStore ks)
			throws KeyStoreException {
		this.trustManager = this.createTrustManager(ks);
	}

	@Override
	public void engineInit(ManagerFactoryParameters ctp)
			throws InvalidAlgorithmParameterException {
		this.trustManager = this.createTrustManager(ctp);
	}

	/**
	 * Returns null instead of throwing when the file is absent, so the caller can try the next
	 * candidate path.
	 */
	private static java.io.FileInputStream openFile(java.io.File file)
			throws Exception {
		if (file.exists())
			return new java.io.FileInputStream(file);

		return null;
	}

	/**
	 * Returns null when the trust store property is NONE, when no candidate file exists, or when
	 * the type is empty; otherwise it returns the loaded KeyStore.
	 */
	public static KeyStore loadDefaultKeyStore() throws Exception {
		KeyStore keystore = null;
		
        final String fs = java.io.File.separator;
        final String defaultTrustStore;
        {
            final String value = System.getProperty("java.home");
            defaultTrustStore = value;
        }

        final String defaultTrustStoreType = KeyStore.getDefaultType();
        final String defaultTrustStoreProvider = "";

        final String defaultTrustPassword = "";

        final String trustStore = System.getProperty("javax.net.ssl.trustStore");
        final String trustStoreType = System.getProperty(
            "javax.net.ssl.trustStoreType", defaultTrustStoreType);
        final String trustStoreProvider = System.getProperty(
            "javax.net.ssl.trustStoreProvider", defaultTrustStoreProvider);
        final String trustStorePassword = System.getProperty(
            "javax.net.ssl.trustStorePassword", defaultTrustPassword);

        FileInputStream truststoreStream = null;

        // The literal NONE leaves the stream null, so no file is opened and null is returned.
        if (! "NONE".equals(trustStore)) {
            File trustStoreFile = null;

            if (trustStore != null) {
                trustStoreFile = new File(trustStore);
                truststoreStream = openFile(trustStoreFile);
            } else {
                trustStoreFile = new File(defaultTrustStore +
                    fs + "lib" + fs + "security" + fs + "jssecacerts");
                truststoreStream = openFile(trustStoreFile);

                if (truststoreStream == null) {
                	trustStoreFile = new File(defaultTrustStore +
                        fs + "lib" + fs + "security" + fs + "cacerts");
                    truststoreStream = openFile(trustStoreFile);
                }
            }

            if (Debug.trustManager) {
                // The path is printed only when a file was actually opened; otherwise the line
                // shows an empty string.
                String ts = "";
                if (truststoreStream != null)
                    ts = trustStoreFile.getAbsolutePath();

                Debug.println("Trust store: " + ts);
                Debug.println("Trust store type: " + trustStoreType);
                Debug.println("Trust store provider: " + trustStoreProvider);
            }
        }

        if (trustStoreType.length() != 0) {
            if (truststoreStream != null) {
                // An empty provider name, the default, lets KeyStore.getInstance search all
                // installed providers.
                if (trustStoreProvider.length() == 0) {
                    keystore = KeyStore.getInstance(trustStoreType);
                } else {
                    keystore = KeyStore.getInstance(trustStoreType,
                        trustStoreProvider);                    
                }

                char[] password = null;

                // An empty password property becomes a null password for KeyStore.load.
                if (trustStorePassword.length() != 0) {
                    password = trustStorePassword.toCharArray();
                }

                keystore.load(truststoreStream, password);

                // Wipes the password characters once the store has been loaded.
                ArrayClearer.clear(password);
            }
        }

        if (truststoreStream != null) {
            truststoreStream.close();
        }
        
		return keystore;
	}
}

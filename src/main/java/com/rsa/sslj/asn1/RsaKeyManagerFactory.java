/*
 * Builds JSSE key managers only from a KeyStore and password, passing along the shared
 * CryptoContext given at construction.
 */
package com.rsa.sslj.asn1;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * RSA implementation of the KeyManagerFactorySpi. engineInit creates our own key manager
 * implementation (CertKeyManager), which engineGetKeyManagers then returns.
 */
public class RsaKeyManagerFactory extends KeyManagerFactorySpi
{

    protected final CryptoContext settings;
    private KeyManager keyManager;

    public RsaKeyManagerFactory(CryptoContext settings)
    {
        this.settings = settings;
    }

    @Override
    public KeyManager[] engineGetKeyManagers()
    {
        // Until the KeyStore form of engineInit has run, null is returned rather than an empty
        // array; after that, each call wraps the same manager in a new one-element array.
        if (keyManager != null)
        {
            return new KeyManager[] { keyManager };
        }
        return null;
    }

    @Override
    public void engineInit(ManagerFactoryParameters managers) throws InvalidAlgorithmParameterException
    {
        // Parameter objects are always rejected, so callers must use the KeyStore overload.
        throw new InvalidAlgorithmParameterException("RSA KeyManagerFactorySpi does not support initialization by ManagerFactoryParameters.");
    }

    @Override
    public void engineInit(KeyStore ks, char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // A repeated call replaces the manager, but arrays already returned still hold the earlier
        // one.
        keyManager = new CertKeyManager(ks, password, settings);
    }

}
